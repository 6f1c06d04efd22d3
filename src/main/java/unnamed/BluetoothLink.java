/*
 * Links two phones for a game over a Bluetooth serial-port service. The host offers the service,
 * and its reader thread accepts one client. The joining phone runs an inquiry, then searches each
 * phone found, one after another, collecting names and URLs in peerNames and peerUrls, and
 * connects with select. Both sides then share the reader loop in run, which queues length-prefixed
 * packets for poll; the error field tells the caller how the link failed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link of a two-player game, over the game's own btspp service. One phone offers
 * the service and waits (startWaiting), the other looks for phones that offer it (startLooking)
 * and connects to one (select). Packets are sent with a length byte in front; a reader thread
 * queues those that arrive.
 */
public final class BluetoothLink implements DiscoveryListener, Runnable
{
    /**
     * The service UUID both phones must share to find each other.
     */
    private static final UUID serviceId = new UUID("6a1f0c3e8b2d4f57a9e1c2d3b4a59687", false);
    public boolean connected = false;
    public String[] peerNames;
    public int peerCount = 0;
    /**
     * Caps both the phones kept from the inquiry and the size of the peer arrays.
     */
    public int maxPlayers = 5;
    public int foundCount = 0;
    public byte[] lastPacket;
    // -1 while the link is sound; 0 no Bluetooth, 1 no service or connection, 2 connection lost
    private int error = -1;
    private LocalDevice local;
    private DiscoveryAgent agent;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    private Vector packets = new Vector();
    private boolean closed = false;
    private boolean searching = false;
    private Vector devices = new Vector();
    private int searchedDevice;
    private int searchId = -1;
    private String[] peerUrls;

    public BluetoothLink()
    {
        try
        {
            local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();
        }
        catch(Throwable e)
        {
            error = 0;
        }
    }

    public final int error()
    {
        return error;
    }

    /**
     * Offers the service and waits for one opponent in a thread of its own.
     */
    public final void startWaiting()
    {
        try
        {
            // The host must be discoverable for the other phone's inquiry to find it.
            local.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serviceId + ";name=Hangman");
            // The new thread blocks in acceptAndOpen inside run until a client connects.
            new Thread(this).start();
        }
        catch(Exception e)
        {
            error = 1;
        }
    }

    /**
     * Closes the offer and any connection.
     */
    public final void close()
    {
        try
        {
            if(notifier != null)
                notifier.close();
            if(connection != null)
            {
                in.close();
                out.close();
                connection.close();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Looks for phones, then searches each one found for the game's service.
     */
    public final void startLooking()
    {
        // New arrays for each look, sized by maxPlayers, since deviceDiscovered keeps at most that
        // many phones.
        peerNames = new String[maxPlayers];
        peerUrls = new String[maxPlayers];
        searching = true;
        try
        {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch(Exception e)
        {
            searching = false;
            error = 1;
        }
    }

    public final void stopLooking()
    {
        searching = false;
        // Clearing searching first makes searchNext end the chain instead of starting another
        // search.
        agent.cancelInquiry(this);
        if(searchId != -1)
            agent.cancelServiceSearch(searchId);
    }

    public final boolean isLooking()
    {
        return searching;
    }

    /**
     * Ends the inquiry once maxPlayers phones are found.
     */
    public final void endInquiryIfFull()
    {
        if(foundCount >= maxPlayers)
            agent.cancelInquiry(this);
    }

    /**
     * Connects to peer i and starts reading from it.
     */
    public final void select(int i)
    {
        try
        {
            open((StreamConnection)Connector.open(peerUrls[i]));
            // The connection is already open here, so run skips the accept and only reads.
            new Thread(this).start();
        }
        catch(Exception e)
        {
            error = 1;
        }
    }

    private void open(StreamConnection opened) throws Exception
    {
        connection = opened;
        in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
    }

    public final void send(byte[] packet)
    {
        try
        {
            // The length goes in one byte and is read back unsigned, so a packet carries 0 to 255
            // bytes. Any failure, including sending before a connection exists, marks the link
            // closed.
            out.writeByte(packet.length);
            out.write(packet);
            out.flush();
        }
        catch(Exception e)
        {
            closed = true;
        }
    }

    /**
     * Takes the oldest packet that arrived into lastPacket, leaving it queued when peek is set;
     * false when there is none. The connection counts as lost only once its packets are read.
     */
    public final boolean poll(boolean peek)
    {
        synchronized(packets)
        {
            if(packets.isEmpty())
            {
                // Error 2 is set only when the queue is empty, so packets that came before the
                // connection ended are all delivered first.
                if(closed)
                    error = 2;
                return false;
            }
            lastPacket = (byte[])packets.elementAt(0);
            if(!peek)
                packets.removeElementAt(0);
            return true;
        }
    }

    /**
     * Accepts the opponent when waiting, then queues every packet that arrives until the
     * connection ends.
     */
    public void run()
    {
        try
        {
            // Null only on the waiting side; select has opened the connection before starting this
            // thread.
            if(connection == null)
            {
                open(notifier.acceptAndOpen());
                connected = true;
            }
            while(true)
            {
                // Each packet is a length byte followed by that many bytes; the loop ends only by
                // an exception, such as the peer closing.
                byte[] packet = new byte[in.readUnsignedByte()];
                in.readFully(packet);
                packets.addElement(packet);
            }
        }
        catch(Exception e)
        {
            // the connection ended or failed: it is released, and counts as lost once its
            // packets are read
            closed = true;
            close();
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        // Phones past maxPlayers are ignored, so devices and foundCount never exceed it.
        if(foundCount < maxPlayers)
        {
            devices.addElement(device);
            foundCount++;
        }
    }

    public void inquiryCompleted(int discType)
    {
        // Set to -1 so searchNext's pre-increment starts at the first phone.
        searchedDevice = -1;
        searchNext();
    }

    /**
     * Starts the service search of the next phone found, or ends the look when none is left.
     */
    private void searchNext()
    {
        // Searches run one at a time: serviceSearchCompleted calls back here for the next phone. A
        // phone whose search cannot start is passed over.
        while(searching && ++searchedDevice < devices.size())
        {
            try
            {
                searchId = agent.searchServices(null, new UUID[]{serviceId}, (RemoteDevice)devices.elementAt(searchedDevice), this);
                return;
            }
            catch(Exception e)
            {
            }
        }
        searchId = -1;
        // The look ends here, either with every found phone searched or with the look stopped.
        searching = false;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records)
    {
        // searchedDevice is the phone whose search is running, since searches never overlap.
        RemoteDevice device = (RemoteDevice)devices.elementAt(searchedDevice);
        String name;
        try
        {
            name = device.getFriendlyName(false);
        }
        catch(Exception e)
        {
            name = device.getBluetoothAddress();
        }
        peerNames[peerCount] = name;
        // Only the first matching record is used, with no authentication or encryption.
        peerUrls[peerCount] = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        peerCount++;
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        searchNext();
    }
}
