package log.dispatch;

public interface ExtenderRegistry {
    void addExtender(Extender extender);

    void removeExtender(Extender extender);

    void clearExtenders();
}
