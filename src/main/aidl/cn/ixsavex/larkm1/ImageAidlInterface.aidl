package cn.ixsavex.larkm1;

import cn.ixsavex.larkm1.ImageCallbackListener;

interface ImageAidlInterface {
    void registerListener(ImageCallbackListener listener);
    void imageServiceImageInput(String filePathIn, String filePathOut, String filePathMid);
    void imageServiceImageConvert(String filePathIn, String filePathOut);
    void imageServiceImageToCode(String filePath);
    void toServiceMsg(String msg);
    void toWifiDataStreamRangeStart(int speed, int spindle);
    void toServicePrintStart();
}
