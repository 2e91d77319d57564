package intents;

import android.content.Intent;

/**
 * Intent extras read the API 33 way.
 */
public final class Intents {
    private Intents() {
    }

    public static Intent extraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
