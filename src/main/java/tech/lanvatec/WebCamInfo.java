package tech.lanvatec;

/**
 * One entry of the camera list: the camera's position in Webcam.getWebcams() and its name.
 */
public class WebCamInfo {
    private int webCamIndex;
    private String webCamName;

    public int getWebCamIndex() {
        return webCamIndex;
    }

    public void setWebCamIndex(int webCamIndex) {
        this.webCamIndex = webCamIndex;
    }

    public String getWebCamName() {
        return webCamName;
    }

    public void setWebCamName(String webCamName) {
        this.webCamName = webCamName;
    }

    /**
     * The ComboBox shows this text.
     */
    @Override
    public String toString() {
        return webCamName;
    }
}
