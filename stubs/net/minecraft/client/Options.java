// Stand-in of the game's options: view bobbing and camera type, at the game's defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Boolean> bobView() { return bobView; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
