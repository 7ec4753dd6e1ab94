/*
 * Maps Build.DEVICE to the UART name to open: UART0 on both Raspberry Pi 3 variants, UART6 on
 * imx7d_pico, and an IllegalStateException on any other board.
 */
package gps;

import android.os.Build;

public class BoardDefaults {
    private static final String DEVICE_RPI3 = "rpi3";
    private static final String DEVICE_RPI3BP = "rpi3bp";
    private static final String DEVICE_IMX7D_PICO = "imx7d_pico";

    public static String getUartName() {
        switch (Build.DEVICE) {
            case DEVICE_RPI3:
            case DEVICE_RPI3BP:
                return "UART0";
            case DEVICE_IMX7D_PICO:
                return "UART6";
            default:
                throw new IllegalStateException("Unknown Build.DEVICE " + Build.DEVICE);
        }
    }
}
