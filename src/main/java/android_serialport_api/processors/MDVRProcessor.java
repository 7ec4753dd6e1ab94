package android_serialport_api.processors;

import android.util.Log;
import android.view.KeyEvent;

import android_serialport_api.ICoreSerialPort;
import android_serialport_api.SerialPortCom;
import android_serialport_api.SerialPortService;

import exceptions.ExceptionManager;

import java.util.Arrays;

/**
 * Handles MDVR traffic on the serial bus and drives the panel on port "CP4" (key presses and stop
 * commands) and the MDVR port (route packets). Every send happens inside a try that swallows the
 * error, except ChangeRoute, which publishes it.
 */
public class MDVRProcessor implements ICoreSerialPort
{
    private static String TAG = "SerialPort_MDVR";

    @Override
    public void onDataReceived(byte[] buffer, int size, String sourcePort)
    {
        try
        {
            // Decodes only the first size bytes with the platform default charset; bytes past size
            // in the shared buffer are ignored.
            final String response = new String(buffer, 0, size);

            //se cacha el evento para decidir que hacer
            if (sourcePort.equals("MDVR"))
            {
                // Matches only when one read holds the whole frame exactly. A frame split across
                // two reads, or joined to other data, triggers nothing.
                if (response.equals("$RMCU5;\r\n$718<\r\n"))
                {
                    SendStopCommands();
                }
                else if (response.equals("$RMCU01;<\r\n$718<\r\n"))
                {
                    SendStopCommands();
                }
            }

            // Every chunk from every port is logged at error level, whether or not it matched.
            Log.e(TAG, "onDataReceived: " + response);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends two CR LF terminated lines to "CP4", in order: the serial to prioritise, then the
     * sensitivity command. If "CP4" cannot be fetched or written, nothing is reported.
     */
    private void SendStopCommands()
    {
        try
        {
            final SerialPortCom serialPortCP4 = SerialPortService.GetInstance().GetSerial("CP4");

            //enviar la serial que se debe priorizar en el tablero
            String Stm8mcu = "CP4-M-STM8-MCU-T5081015C";
            serialPortCP4.mOutputStream.write(Stm8mcu.getBytes());
            serialPortCP4.mOutputStream.write('\r');
            serialPortCP4.mOutputStream.write('\n');
            String sensitivity = "$570A1A73";
            serialPortCP4.mOutputStream.write(sensitivity.getBytes());
            serialPortCP4.mOutputStream.write('\r');
            serialPortCP4.mOutputStream.write('\n');
        }
        catch (Exception e)
        {

        }
    }

    public void KeyMapping(int keyCode)
    {
        try
        {
            final SerialPortCom serialPortCP4 = SerialPortService.GetInstance().GetSerial("CP4");

            // Values are Android KeyEvent codes: BACK 4, MENU 82, DPAD_RIGHT 22, DPAD_LEFT 21,
            // DPAD_UP 19, DPAD_DOWN 20. Any other code sends nothing.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    //parar
                    String p = "$3FF6049";
                    serialPortCP4.mOutputStream.write(p.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                case KeyEvent.KEYCODE_MENU:
                    //menu
                    String m = "$3FF1145";
                    serialPortCP4.mOutputStream.write(m.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    //derecha
                    String r = "$3FF1347";
                    serialPortCP4.mOutputStream.write(r.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    //izquierda
                    String l = "$3FF1F5A";
                    serialPortCP4.mOutputStream.write(l.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    //arriba
                    String u = "$3FF1044";
                    serialPortCP4.mOutputStream.write(u.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    //abajo
                    String d = "$3FF1246";
                    serialPortCP4.mOutputStream.write(d.getBytes());
                    serialPortCP4.mOutputStream.write('\r');
                    serialPortCP4.mOutputStream.write('\n');
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The frame is 0x7e, id 0x03, length byte, payload, XOR checksum, then one spare slot that
     * stays 0. The length is the route's byte count cast to a byte, so a route longer than 255
     * bytes wraps, for example 300 becomes 44.
     */
    public void ChangeRoute(String route)
    {
        try
        {
            final SerialPortCom serialPortMDVR = SerialPortService.GetInstance().GetSerial("MDVR");
            //se convierte la cadena en un byte array
            byte[] bytes = route.getBytes();
            //inserta el inicio, fin, id mensaje y longitud del mensaje, todo de una vez
            byte[] MessagePacket = new byte[bytes.length + 5];
            MessagePacket[0] = (byte) 0x7e;
            MessagePacket[1] = (byte) 0x03;
            int index = 3;
            MessagePacket[2] = (byte) bytes.length;
            for (byte b: bytes)
            {
                MessagePacket[index] = b;
                index++;
            }
            // The checksum goes into index bytes.length+3, which is the second-to-last slot. For
            // "AB" the packet is [7e,03,02,41,42,cs,00] and cs = 03^02^41^42 = 02.
            MessagePacket[index] = CalCheckSumExclusiveOr(MessagePacket);
            //se crea el mensaje escapado (el inicio y el final hasta los ultimos dos caracteres)
            byte[] MessageEsc = EscapeProcedure(MessagePacket);

            // If EscapeProcedure failed it returned null, so this write throws and the error goes
            // to ExceptionManager.
            serialPortMDVR.mOutputStream.write(MessageEsc);
            serialPortMDVR.mOutputStream.write('\r');
            serialPortMDVR.mOutputStream.write('\n');
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getName(), "ChangeRoute");
        }
    }

    /**
     * XORs data[1] up to data[length-3], leaving out the start byte and the last two slots. An
     * array shorter than 4 gives 0.
     */
    private byte CalCheckSumExclusiveOr(byte[] data)
    {
        Byte CS = 0x00;

        try
        {
            //comienza desde la posicion 1 y hasta los ultimos dos caracteres
            for (int i = 1; i < data.length - 2; i++)
            {
                CS = (byte) (CS ^ data[i]);
            }
        }
        catch (Exception e)
        {
        }

        return CS;
    }

    /**
     * Copies data[0], then bytes two at a time while the pair starts below length-2, then the
     * checksum in data[length-2] when no pair reached it (odd length). A pair (07,0e), (07,0f) or
     * (07,0d) becomes 07 0d 00 followed by 01, 02 or 00. The output ends with 0x7f.
     */
    private byte[] EscapeProcedure(byte[] data)
    {
        byte[] buffer = null;
        int j;

        try
        {
            // Fixed 1024-byte work area. Longer output throws, the error is swallowed, and the
            // method returns null.
            byte[] escaped = new byte[1024];

            j = 1;

            escaped[0] = data[0];

            //comienza desde la posicion 1 y hasta los ultimos dos caracteres
            //el incremento es de 2 porque se toman de dos en dos los datos
            for (int i = 1; i < data.length - 2; i+=2, j++)
            {
                //0x7E & 0x0E = 0x7E & 0x01 (0100) & (0101) = encontro, pero es con 2 caracteres (tiene que ser 1 caracter)
                //se pregunta con dos posiciones de diferencia
                if ((data[i] == 0x07) && (data[i + 1] == 0x0e))
                {
                    escaped[j++] = 0x07;
                    escaped[j++] = 0x0d;
                    escaped[j++] = 0x00;
                    // j is left on the last byte written; the loop's j++ moves it to the next free
                    // slot.
                    escaped[j] = 0x01;
                }
                //0x7E & 0x0F = 0x7E & 0x02 (0100) & (0101) = encontro, pero es con 2 caracteres (tiene que ser 1 caracter)
                //se pregunta con dos posiciones de diferencia
                else if ((data[i] == 0x07) && (data[i + 1] == 0x0f))
                {
                    escaped[j++] = 0x07;
                    escaped[j++] = 0x0d;
                    escaped[j++] = 0x00;
                    escaped[j] = 0x02;
                }
                //0x7E & 0x0D = 0x7E & 0x00 (0100) & (0101) = encontro, pero es con 2 caracteres (tiene que ser 1 caracter)
                //se pregunta con dos posiciones de diferencia
                else if ((data[i] == 0x07) && (data[i + 1] == 0x0d))
                {
                    escaped[j++] = 0x07;
                    escaped[j++] = 0x0d;
                    escaped[j++] = 0x00;
                    escaped[j] = 0x00;
                }
                else
                {
                    escaped[j++] = data[i];
                    escaped[j] = data[i + 1];
                }
            }

            if (data.length % 2 == 1)
            {
                escaped[j++] = data[data.length - 2];
            }

            escaped[j++] = 0x7f;

            buffer = Arrays.copyOf(escaped, j);
        }
        catch (Exception e)
        {
        }

        return buffer;
    }

    @Override
    public void CheckACK(String serialPortID)
    {
        //NO IMPLEMENTADO
    }
}
