package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import rng.RandomBase;

public final class RandomProvider extends RandomBase {
    @Override
    public Random createRandom() {
        // ThreadLocalRandom belongs to the calling thread; the result should not be shared across
        // threads.
        Random random = ThreadLocalRandom.current();
        return random;
    }
}
