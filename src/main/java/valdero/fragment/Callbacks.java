package valdero.fragment;

/**
 * The screen's host: takes the parameters of the screen's result.
 */
public interface Callbacks {
    void setParam(String name, Object value);
}
