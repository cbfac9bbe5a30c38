/*
 * Writes one Command to an already open socket and wraps the first chunk of the reply in a
 * Response. The method is static and synchronized, so calls from any thread run one at a time
 * across all sockets. I/O failures are logged and rethrown unchanged.
 */
package com.braribex.asc.controller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class Sender {

    public static synchronized Response send(Socket socket, Command command) throws IOException {

        try {
            //check socket
            if(socket == null || socket.isClosed()) {
                throw new IOException("Socket is closed");
            }

            Log.d("ASC", "Starting send() with "+command.toString());

            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(command.toByteArray());

            Log.d("ASC", "send() - bytes written");

            BufferedReader inBR = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            int requestSize = 200;
            char[] buffer = new char[requestSize];

            // A single read takes whatever has arrived, up to 200 characters, and only that read
            // is used for the reply. End of stream returns -1, which the next step turns into an
            // empty reply.
            int length = inBR.read(buffer,0, requestSize);
            Log.d("ASC", "send() - bytes read: "+length);

            length = length < 0 ? 0 : length;
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                // Each char is narrowed to one byte, which leaves ASCII text unchanged.
                result[i] = (byte) buffer[i];
            }

            Response response = new Response(command, result);



            Log.d("ASC", "send() with "+command.toString()+" successful");


            return response;
        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException, so this catch must stay before the
            // IOException one. It is rethrown as an unchecked exception instead of being logged.
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.d("ASC", "send() with "+command.toString()+" failed");
            throw e;
        }
    }
}
