package standins;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push messaging client (the service behind the app's C2D_MESSAGE permission),
 * whose library is not served. It only keeps this device's subscription: register gives the
 * device a registration id for the sender, unregister drops it. No message is ever delivered.
 */
public class PushMessagingStandIn {

    private static final String PREFERENCES = "push_messaging_stand_in";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String SENDER = "sender";

    private final SharedPreferences preferences;

    private PushMessagingStandIn(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static PushMessagingStandIn getInstance(Context context) {
        return new PushMessagingStandIn(context);
    }

    /**
     * Subscribes this device; an existing subscription is kept.
     * @return the registration id of this device
     */
    public String register(String sender) {
        String id = getRegistrationId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(REGISTRATION_ID, id).putString(SENDER, sender).commit();
        }
        return id;
    }

    public void unregister() {
        preferences.edit().remove(REGISTRATION_ID).remove(SENDER).commit();
    }

    /**
     * @return the registration id, or null when this device is not subscribed
     */
    public String getRegistrationId() {
        return preferences.getString(REGISTRATION_ID, null);
    }
}
