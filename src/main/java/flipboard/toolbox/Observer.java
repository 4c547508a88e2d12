package flipboard.toolbox;

public interface Observer {
    void onSectionUpdate(Object sender, Object message, Object arg);
}
