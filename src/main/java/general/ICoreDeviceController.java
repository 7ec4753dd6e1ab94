package general;

/**
 * Board specific controller that is told about every user interaction.
 */
public interface ICoreDeviceController {
    /**
     * Called on each user interaction, so work done here repeats often.
     */
    void onUserInteraction();
}
