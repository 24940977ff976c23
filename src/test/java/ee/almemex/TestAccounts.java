package ee.almemex;

import android.content.Context;

import ee.almemex.inject.Injector;
import ee.almemex.util.ProfileRepository;

/** Registers accounts the way a finished registration leaves them. */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** The first account, made current; returns its id. */
    public static int signIn(Context context, String company) {
        ProfileRepository accounts = Injector.component().profileRepository();
        int id = accounts.updateProfile(context, "token-" + company, company.toLowerCase().replace(' ', '.') + "@example.org",
                "Ann", company, false, "EE");
        accounts.setCurrentId(context, id);
        return id;
    }

    /** A further account, not made current; returns its id. */
    public static int add(Context context, String company) {
        return Injector.component().profileRepository().insertProfile(context, "token-" + company,
                company.toLowerCase().replace(' ', '.') + "@example.org", "Ann", company, false);
    }
}
