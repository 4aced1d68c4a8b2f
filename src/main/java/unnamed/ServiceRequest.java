/*
 * Sends a ServiceMessage once and never waits for an answer. runStep writes the uin and text and
 * sends them. isFinished is true as soon as that is done, so Protocol.sendRequest drops the action
 * at once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

//Sends a ServiceMessage on family 19 (0x18 authorisation request, 0x16 remove me); no answer is awaited.
public final class ServiceRequest extends Action {
    private ServiceMessage message;
    private boolean sent;

    public ServiceRequest(ServiceMessage serviceMessage) {
        super(false, false);
        message = serviceMessage;
    }

    protected final void runStep() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Util.writeString(b, message.uin, true);
        // A null text is sent as an empty string.
        Util.writeString(b, message.text == null ? "" : message.text, true);
        Protocol.connection.sendPacket(new SnacPacket(19, message.type == 4 ? 0x18 : 0x16, Util.getRequestId(),
                                                      new byte[0], b.toByteArray()));
        sent = true;
    }

    protected final boolean onPacket(Packet packet) {
        // Never claims a packet, so dispatch passes every packet on.
        return false;
    }

    public final boolean isFinished() {
        return sent;
    }

    public final void onEvent(int event) {
    }
}
