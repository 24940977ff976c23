package org.opencv.android;

/**
 * Stand-in for OpenCV's Android LoaderCallbackInterface (the OpenCV Android SDK is not served
 * here): the status codes a loader reports and the callback that receives them.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int MARKET_ERROR = 2;
    int INSTALL_CANCELED = 3;
    int INCOMPATIBLE_MANAGER_VERSION = 4;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
