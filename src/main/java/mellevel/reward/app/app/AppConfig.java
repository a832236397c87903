/*
 * Holds app-wide constants that other classes read statically: display name, contact and key
 * strings, intervals in milliseconds, database settings, accepted task-type codes and redeem-type
 * codes. Class initialization calls MyApplication.getInstance(), so first access must come after
 * MyApplication.onCreate has stored the instance.
 */
package mellevel.reward.app.app;

import mellevel.reward.app.R;

import java.util.HashSet;

public class AppConfig {
    // App Components
    public static final String APP_NAME = MyApplication.getInstance().getResources().getString(R.string.app_name);
    public static final String EMAIL_TO = "support@mail.example";
    public static final String AUD = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Handed to PubKeyManager, which becomes the only trust manager of the TLS context behind the
     * shared request queue.
     */
    public static final String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100d7a3e59afff790413e2c932857484ed8878cabd7af30b6d7e0aa326166c4b6dcc7147b6c7b9ae26e7c28936a495decf1a2f8529c3eb3fdcd48ad1cb53cf5b4e26b917854a65c23bf1608793fc05f284a00ed43724c836096ac7487f9913e6e3333463a21d1f05b0f7da566cce8d2888db0e3fdd89804b66980e76d2c726d41329dbdfdba246979ab4023bc8fee11dd0680b4649a242e7164453d7442214c3f9212a6a30c234185f16542f4293e8f478cad365e310ea2d69af9a1cd1c92ac55c480c59fe03697d546b54524f36a461cb1d5c84a8b9dc174eee8d22f22570406718787b50214b00c8d11686bd7a3d535ea389a1daae810dfa980f578359e94fed50203010001";

    // Intervals in milliseconds
    public static final int SMS_WAIT_TIME = 2 * 60 * 1000;
    /**
     * Not final, so it can be changed at runtime; 10 * 60 * 1000 = 600000 ms.
     */
    public static long AUTO_FETCH_OFFER_TIME_PERIOD = 10 * 60 * 1000;
    public static final int APP_TRACKING_INTERVAL = 5 * 1000;

    // Database
    public static final String DATABASE_NAME = "main.db";
    public static final int DATABASE_VERSION = 5;

    // Supported Task
    public static HashSet<Integer> SUPPORTED_TASK_TYPE = new HashSet<>();
    static {
        // Filled with codes 1 to 7 at class load; the set stays public and mutable.
        SUPPORTED_TASK_TYPE.add(1);
        SUPPORTED_TASK_TYPE.add(2);
        SUPPORTED_TASK_TYPE.add(3);
        SUPPORTED_TASK_TYPE.add(4);
        SUPPORTED_TASK_TYPE.add(5);
        SUPPORTED_TASK_TYPE.add(6);
        SUPPORTED_TASK_TYPE.add(7);
    }

    public static final int REDEEM_TYPE_RECHARGE = 1;
    public static final int REDEEM_TYPE_PAYTM = 2;

    public static String SMS_ADDRESS = "verify";
}
