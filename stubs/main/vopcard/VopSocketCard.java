// Stand-in for a VOP socket card simulator: a TCP server speaking the raw VOP protocol, playing one GlobalPlatform card (GpCard).
package vopcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The protocol has no framing: each request is one write, each reply one write. One-byte requests
 * are VOP commands (0x48 card present, 0x40 power on, 0x41 power off, 0x42 reset, 0x43 power on and
 * reset, 0xC0 standard protocol, 0xC1 proprietary protocol); in standard protocol anything longer is
 * an APDU answered with data and SW, in proprietary protocol it is a terminal command, acknowledged
 * with 0x20. Every connection talks to the same card.
 *
 * Start: {@code java -cp <classes> vopcard.VopSocketCard [port [isdAid [scpOption]]]}, port 2000 by
 * default, ISD A000000003000000, SCP02 option 15.
 */
public class VopSocketCard
{
    public static final int STATUS_OK = 0x20;
    public static final int STATUS_PRESENT = 0x21;
    public static final int STATUS_PRESENT_POWERED = 0xE1;
    public static final int STATUS_UNKNOWN_COMMAND = 0x6D;

    private final GpCard _card;
    private ServerSocket _server;
    private Thread _acceptor;
    private final List<Socket> _clients = new ArrayList<Socket>();

    public VopSocketCard()
    {
        this(new GpCard());
    }

    public VopSocketCard(GpCard card)
    {
        _card = card;
    }

    public GpCard getCard()
    {
        return _card;
    }

    /** Listens on the loopback address; port 0 picks a free port (see getPort). */
    public synchronized void start(int port) throws IOException
    {
        _server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        _acceptor = new Thread(this::acceptLoop, "VopSocketCard-" + _server.getLocalPort());
        _acceptor.setDaemon(true);
        _acceptor.start();
    }

    public synchronized int getPort()
    {
        return _server == null ? -1 : _server.getLocalPort();
    }

    public void stop()
    {
        try
        {
            if (_server != null)
                _server.close();
        }
        catch (IOException ignore)
        {
        }
        synchronized (_clients)
        {
            for (Socket socket : _clients)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ignore)
                {
                }
            }
            _clients.clear();
        }
    }

    private void acceptLoop()
    {
        while (!_server.isClosed())
        {
            try
            {
                final Socket socket = _server.accept();
                synchronized (_clients)
                {
                    _clients.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket), "VopSocketCard-client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // server closed
            }
        }
    }

    private void serve(Socket socket)
    {
        boolean proprietary = false;
        byte[] buffer = new byte[70000];
        try (Socket s = socket)
        {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true)
            {
                int length = in.read(buffer);
                if (length < 0)
                    break;
                // a short APDU split by TCP: read on while Lc asks for more; a case 2 APDU
                // (byte 4 is Le) sends no more, so the wait is short
                if (!proprietary && length >= 5 && length < 5 + (buffer[4] & 0xFF))
                {
                    s.setSoTimeout(200);
                    try
                    {
                        int n;
                        while (length < 5 + (buffer[4] & 0xFF) && (n = in.read(buffer, length, 5 + (buffer[4] & 0xFF) - length)) > 0)
                            length += n;
                    }
                    catch (SocketTimeoutException e)
                    {
                        // case 2 APDU
                    }
                    s.setSoTimeout(0);
                }
                byte[] request = Arrays.copyOf(buffer, length);
                byte[] reply;
                if (length == 1)
                {
                    int command = request[0] & 0xFF;
                    if (command == 0xC0 || command == 0xC1)
                    {
                        proprietary = command == 0xC1;
                        reply = new byte[] {STATUS_OK};
                    }
                    else
                    {
                        reply = manage(command);
                    }
                }
                else if (proprietary)
                {
                    reply = new byte[] {STATUS_OK};
                }
                else
                {
                    synchronized (_card)
                    {
                        reply = _card.process(request);
                    }
                }
                out.write(reply);
                out.flush();
            }
        }
        catch (SocketException e)
        {
            // connection closed by the client or by stop()
        }
        catch (IOException e)
        {
            // connection lost
        }
        finally
        {
            synchronized (_clients)
            {
                _clients.remove(socket);
            }
        }
    }

    private byte[] manage(int command)
    {
        synchronized (_card)
        {
            switch (command)
            {
            case 0x48:
                return new byte[] {(byte) (_card.isPowered() ? STATUS_PRESENT_POWERED : STATUS_PRESENT)};
            case 0x40:
                _card.powerOn();
                return new byte[] {STATUS_OK};
            case 0x41:
                _card.powerOff();
                return new byte[] {STATUS_OK};
            case 0x42:
            case 0x43:
                byte[] atr = _card.reset();
                byte[] reply = new byte[atr.length + 1];
                reply[0] = STATUS_OK;
                System.arraycopy(atr, 0, reply, 1, atr.length);
                return reply;
            default:
                return new byte[] {STATUS_UNKNOWN_COMMAND};
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
        GpCard card = args.length > 1 ? new GpCard(GpCard.hex(args[1]), args.length > 2 ? Integer.parseInt(args[2], 16) : 0x15)
                : new GpCard();
        VopSocketCard server = new VopSocketCard(card);
        server.start(port);
        System.out.println("VOP socket card listening on 127.0.0.1:" + server.getPort());
        server._acceptor.join();
    }
}
