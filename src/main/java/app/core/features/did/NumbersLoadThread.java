package app.core.features.did;

/**
 * Loads, when the buy section opens, the countries numbers can be bought in.
 */
public class NumbersLoadThread extends Thread {

    public final NumbersLoader loader;

    public NumbersLoadThread(NumbersLoader loader) {
        super("NumbersLoadThread");
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.loadOffer();
    }
}
