package unnamed;

//A message to the server about a contact: type 4 an authorisation request, 2 "remove me from your list".
public final class ServiceMessage {
    int type;
    String uin;
    String text;

    public ServiceMessage(int messageType, String contactUin, boolean outgoing, String messageText) {
        type = messageType;
        uin = contactUin;
        text = messageText;
    }
}
