package se.garvera.play.network.listener;

/**
 * Information listener that, besides the raw request info, also receives a value of type T.
 */
public abstract class TypedInfoListener<T> implements InfoListener {

    @Override
    public abstract void onInfo(RequestInfo info);

    /**
     * Separate from onInfo, so an implementation may get the typed value without any RequestInfo.
     */
    public abstract void handleValue(T value);
}
