package unnamed;

//Saves the info array on the server.
public final class SaveInfoAction extends SearchRequest {
    public SaveInfoAction(String[] info) {
        super(null, info, SAVE);
    }
}
