/*
 * STAND-IN for the game server, which is not part of this project. It lets the
 * client run on this machine: it is not the game.
 *
 * Run: java stubs/GameServer.java PORT SESSION CLIENT_ID WIDTH HEIGHT FLAGS [HTTP_PORT FOLDER]
 *
 * Listens on the loopback address. For each client that connects it sends the
 * handshake frame (client id, width, height, input flags: 1 keys, 2 mouse
 * buttons, 4 mouse motion), then each line of the SESSION file as one frame,
 * and prints every frame the client sends as one line of byte values.
 *
 * A session line holds the frame's characters, written as:
 *   23  0x17  -3     one character (a negative number is its two's complement)
 *   2:640  2:-8      a 2-character number, high first
 *   3:2              a 3-character number (the count of a command list)
 *   "text\n"         the characters of the text (escapes \n \" \\)
 *   file:NAME        a 2-character length, then the bytes of the file NAME
 *                    (relative to the session file)
 *   # ...            a comment; blank lines are skipped
 * A line holding only "close" ends the connection; "sleep MS" waits MS
 * milliseconds before the next line.
 *
 * With HTTP_PORT and FOLDER it also serves the files of FOLDER over HTTP at
 * /resource/NAME, with their Content-Length, for the client's downloads.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class GameServer
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 6)
        {
            System.err.println("usage: java stubs/GameServer.java PORT SESSION CLIENT_ID WIDTH HEIGHT FLAGS [HTTP_PORT FOLDER]");
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (args.length >= 8)
        {
            serveFiles(new InetSocketAddress(loopback, Integer.parseInt(args[6])), Paths.get(args[7]));
        }
        Path session = Paths.get(args[1]);
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        for (int i = 2; i < 5; i++)
        {
            writeNumber(handshake, Integer.parseInt(args[i]), 2);
        }
        handshake.write(Integer.parseInt(args[5]));

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        System.out.println("listening on port " + server.getLocalPort());
        while (true)
        {
            Socket socket = server.accept();
            System.out.println("client connected");
            new Thread(() -> play(socket, handshake.toByteArray(), session)).start();
        }
    }

    /** Sends the handshake and the session, then prints what the client sends. */
    static void play(Socket socket, byte[] handshake, Path session)
    {
        try (socket)
        {
            Thread printer = new Thread(() -> printFrames(socket));
            printer.start();
            OutputStream out = socket.getOutputStream();
            sendFrame(out, handshake);
            List<String> lines = Files.readAllLines(session, java.nio.charset.StandardCharsets.ISO_8859_1);
            for (String line : lines)
            {
                if (line.trim().equals("close"))
                {
                    System.out.println("closing the connection");
                    return;
                }
                if (line.trim().startsWith("sleep "))
                {
                    Thread.sleep(Long.parseLong(line.trim().substring(6)));
                    continue;
                }
                byte[] frame = parseLine(line, session.toAbsolutePath().getParent());
                if (frame.length > 0)
                {
                    sendFrame(out, frame);
                }
            }
            printer.join();
        }
        catch (Exception e)
        {
            System.out.println("connection error: " + e);
        }
    }

    static void sendFrame(OutputStream out, byte[] frame) throws IOException
    {
        ByteArrayOutputStream count = new ByteArrayOutputStream();
        writeNumber(count, frame.length, 3);
        out.write(count.toByteArray());
        out.write(frame);
        out.flush();
    }

    /** Prints each frame the client sends: a 3-byte count, then the bytes. */
    static void printFrames(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true)
            {
                int length = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                byte[] frame = new byte[length];
                in.readFully(frame);
                StringBuilder line = new StringBuilder("client sent:");
                for (byte b : frame)
                {
                    line.append(' ').append(b & 0xFF);
                }
                System.out.println(line);
            }
        }
        catch (IOException e)
        {
            System.out.println("client disconnected");
        }
    }

    static void writeNumber(ByteArrayOutputStream out, int value, int chars)
    {
        for (int shift = 8 * (chars - 1); shift >= 0; shift -= 8)
        {
            out.write((value >> shift) & 0xFF);
        }
    }

    /** Turns one session line into the frame's bytes. */
    static byte[] parseLine(String line, Path folder) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < line.length())
        {
            char c = line.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '#')
            {
                break;
            }
            else if (c == '"')
            {
                for (i++; line.charAt(i) != '"'; i++)
                {
                    char t = line.charAt(i);
                    if (t == '\\')
                    {
                        t = line.charAt(++i);
                        t = t == 'n' ? '\n' : t;
                    }
                    out.write(t);
                }
                i++;
            }
            else
            {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
                {
                    end++;
                }
                String token = line.substring(i, end);
                i = end;
                if (token.startsWith("file:"))
                {
                    byte[] bytes = Files.readAllBytes(folder.resolve(token.substring(5)));
                    writeNumber(out, bytes.length, 2);
                    out.write(bytes);
                }
                else if (token.startsWith("2:") || token.startsWith("3:"))
                {
                    writeNumber(out, Integer.decode(token.substring(2)), token.charAt(0) - '0');
                }
                else
                {
                    out.write(Integer.decode(token) & 0xFF);
                }
            }
        }
        return out.toByteArray();
    }

    /** Serves the files of the folder at /resource/NAME. */
    static void serveFiles(InetSocketAddress address, Path folder) throws IOException
    {
        HttpServer http = HttpServer.create(address, 0);
        http.createContext("/resource/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/resource/".length()));
            System.out.println("http: " + exchange.getRequestURI().getPath());
            if (Files.isRegularFile(file))
            {
                byte[] bytes = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        System.out.println("serving " + folder + " at http://localhost:" + http.getAddress().getPort() + "/resource/");
    }
}
