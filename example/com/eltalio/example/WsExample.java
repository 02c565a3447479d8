/*
 * Command-line demo of WebSocketClient that prints every listener callback and exits with status 1
 * on bad usage or a failed connect, else 0. After connecting it sends each message argument as
 * text, the last one again as UTF-8 binary, and then a ping. It then sleeps two seconds so that
 * echoes and the pong can reach the listener before it closes.
 */
package com.eltalio.example;

import com.eltalio.ConnectionParameters;
import com.eltalio.ws.WebSocketClient;
import com.eltalio.ws.WebSocketListener;

// 示例: 连接, 发送每条文本, 再发送最后一条的二进制和一个ping, 等待回显后关闭
// 参数: URL HEADER_JSON MESSAGE...
public class WsExample {

    public static void main(String[] args) throws Exception {
        // At least one message is required, because the binary send reads the last argument and
        // would otherwise resend the header JSON.
        if (args.length < 3) {
            System.out.println("usage: WsExample URL HEADER_JSON MESSAGE...");
            System.exit(1);
        }

        WebSocketClient client = new WebSocketClient(new ConnectionParameters(args[0], args[1]), new WebSocketListener() {
            public void onOpen() {
                System.out.println("open");
            }
            public void onMessage(String text) {
                System.out.println("text: " + text);
            }
            public void onMessage(byte[] data) {
                System.out.println("binary: " + data.length + " bytes");
            }
            public void onClose(int code, String reason) {
                System.out.println("close: " + code + " " + reason);
            }
            public void onError(Exception e) {
                System.out.println("error: " + e);
            }
            public void onPing(byte[] payload) {
                // new String(payload) decodes with the platform default charset.
                System.out.println("ping: " + new String(payload));
            }
            public void onPong(byte[] payload) {
                System.out.println("pong: " + new String(payload));
            }
        });

        if (!client.connect()) {
            System.out.println("connect to " + args[0] + " failed");
            System.exit(1);
        }
        for (int i = 2; i < args.length; i++) {
            client.sendText(args[i]);
        }
        // With arguments URL {} a b, the texts "a" and "b" go out, then "b" again as binary.
        client.sendBinary(args[args.length - 1].getBytes("UTF-8"));
        client.sendPing("ping".getBytes("UTF-8"));

        Thread.sleep(2000);
        client.close();
        System.exit(0);
    }
}
