package cn.ixsavex.larkm1

/**
 * Log tag. It is file-private, so other files may reuse the name.
 */
private const val TAG = "ImageEditorView"
