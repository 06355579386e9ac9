package cn.ixsavex.larkm1;

interface ImageCallbackListener {
    void onActivityProgressSet(int value);
    void onActivityRespond(String data, int activity);
    void onMachineStateUpdate(String state, float x, float y, String laserT);
}
