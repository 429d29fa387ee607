/*
 * Keeps the front and back LED colours in step with two onboard parameters, "FrontLed" and
 * "BackLed", held by ParamService. A colour is an ARGB int whose bits travel inside the float
 * parameter value: the setters turn the int into a float with Float.intBitsToFloat and write it
 * through modifyParameterValue, and reading turns the float back with Float.floatToIntBits. The
 * single instance registers with ParamService when first created. When the whole parameter list
 * arrives it reads both parameters, stores each as an [r, g, b, a] list and pushes it to every
 * registered LEDsManagerListener.
 */
package ValtaTo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class LEDsManager implements Serializable, ParamService.ParamServiceListener {
    ParamService paramService;                                                   //class for managing LED's colors (ARGB here is used)
    /**
     * Filled with [r, g, b, a] by the setAndSetting methods; empty until the first parameter read.
     */
    private ArrayList<Integer> frontLEDsColor;
    private ArrayList<Integer> backLEDsColor;
    private static LEDsManager _instance = null;
    private ArrayList<LEDsManagerListener> listeners = new ArrayList<LEDsManagerListener>();

    /**
     * Registering here means the first getInstance call decides when parameter events start
     * reaching this object.
     */
    private LEDsManager() {                                                      //constructor
        frontLEDsColor = new ArrayList<Integer>();
        backLEDsColor = new ArrayList<Integer>();
        paramService = ParamService.getInstance();
        paramService.addListener(this);
    }

    public static LEDsManager getInstance(){                                    //getting instance
        if (_instance == null){
            _instance = new LEDsManager();
        }
        return _instance;
    }

    /**
     * After this, wholeParamsListReceived no longer fires here, so listeners stop getting colours.
     */
    public void stageClosing(){                                                 //final procedure when app is exited
        paramService.removeListener(this);
    }

    /**
     * Null and already present listeners are ignored, so each listener is notified once per colour
     * read.
     */
    public void addListener(LEDsManagerListener listener) {
        if (listeners.contains(listener) || listener == null) {
            return;
        }
        listeners.add(listener);
    }
    public void removeListener(LEDsManagerListener listener) {
        if (listeners.contains(listener) && listener != null){
            listeners.remove(listener);
        }
    }

    /**
     * When isOn is false, OR-ing 0x77000000 sets those bits of the alpha byte, e.g. 0x0000FF00
     * becomes 0x7700FF00; alpha bits already set stay set. Listeners are not notified here, only
     * when the parameters are read again.
     */
    public void setLEDsColors (int FrontLEDsColor, int BackLEDsColor, boolean isOn ) {
        if (!isOn) {
            FrontLEDsColor = FrontLEDsColor | 0x77000000;
            BackLEDsColor = BackLEDsColor | 0x77000000;
        }

        paramService.modifyParameterValue("FrontLed", Float.intBitsToFloat(FrontLEDsColor));
        paramService.modifyParameterValue("BackLed", Float.intBitsToFloat(BackLEDsColor));


    }

    public void setFrontLEDsColor (int FrontLEDsColor, boolean isOn ) {
        if (!isOn) {
            FrontLEDsColor = FrontLEDsColor | 0x77000000;
        }
        paramService.modifyParameterValue("FrontLed", Float.intBitsToFloat(FrontLEDsColor));
    }

    public void setBackLEDsColor (int BackLEDsColor, boolean isOn ) {
        if (!isOn) {
            BackLEDsColor = BackLEDsColor | 0x77000000;
        }
        paramService.modifyParameterValue("BackLed", Float.intBitsToFloat(BackLEDsColor));
    }



    /**
     * Negative inputs clamp to 0, each channel is scaled and masked to 8 bits, and alpha stays 0:
     * (200, 100, 50, 0.5) gives 0x643219; a scaled channel over 255 keeps only its low 8 bits, so
     * 300 becomes 44.
     */
    public int convertRgbToInt( int red, int green, int blue, float intensity ) {
        if (red < 0){
            red = 0;
        }
        if (green < 0){
            green = 0;
        }
        if (blue < 0){
            blue = 0;
        }
        if (intensity < 0.0f){
            intensity = 0.0f;
        }
        int rgb = 0x00000000;
        rgb = (int)(red * intensity) & 0xff;
        rgb = rgb<<8;
        rgb = rgb | ((int)(green * intensity) & 0xff);
        rgb = rgb<<8;
        rgb = rgb | ((int)(blue * intensity) & 0xff);
        return rgb;
    }

    /**
     * Returns the channels in the order r, g, b, a, not in their bit order.
     */
    private ArrayList<Integer> convertIntToRgb(int rgbVal) {
        ArrayList<Integer> list = new ArrayList<Integer>();

        int a = (rgbVal & 0xff000000) >> 24;
        int r = (rgbVal & 0x00ff0000) >> 16;
        int g = (rgbVal & 0x0000ff00) >> 8;
        int b = (rgbVal & 0x000000ff);

        list.add(r);
        list.add(g);
        list.add(b);
        list.add(a);

        return list;
    }


    /**
     * Only FrontLed and BackLed are acted on; any other name is fetched and ignored.
     */
    public void requestParamByName(String ParamName) {
        OnboardParameter par = paramService.getParameterByName(ParamName);
        if ( par.getName().equals("FrontLed")){
            setAndSettingFrontColor(par.getValue());
        } else if ( par.getName().equals("BackLed")) {
            setAndSettingBackColor(par.getValue());
        }
    }

    /**
     * The same list object is stored and handed to every listener, and getFrontLEDsColor returns
     * it too.
     */
    public void setAndSettingFrontColor(float value) {
        frontLEDsColor = convertIntToRgb(Float.floatToIntBits(value));

        for (LEDsManagerListener listener : listeners){
            listener.setCurrentFrontLED(frontLEDsColor);
        }
    }

    public void setAndSettingBackColor(float value) {
        backLEDsColor = convertIntToRgb(Float.floatToIntBits(value));
        for (LEDsManagerListener listener : listeners){
            listener.setCurrentBackLED(backLEDsColor);
        }
    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {

    }

    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean restoringOperation) {

    }

    /**
     * The full list is the point at which both colours are read and pushed to listeners; single
     * parameter updates do nothing here.
     */
    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        requestParamByName("FrontLed");
        requestParamByName("BackLed");
    }

    @Override
    public void allAcked() {

    }

    public interface LEDsManagerListener {
        void setCurrentFrontLED(ArrayList<Integer> list);
        void setCurrentBackLED(ArrayList<Integer> list);
    }

    public ArrayList<Integer> getFrontLEDsColor() {
        return frontLEDsColor;
    }

    public ArrayList<Integer> getBackLEDsColor() {
        return backLEDsColor;
    }



}
