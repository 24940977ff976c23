/*
 * Binds the inflated account drawer layout to typed view fields. `inflate` inflates the layout
 * without attaching it, adds it to the parent only when asked, then passes the root to `bind`.
 * `bind` looks up each required child and throws a NullPointerException naming the first one it
 * cannot find. The root view must itself be a DrawerLayout, and both `drawer` and `drawerLayout`
 * end up referencing that same root.
 */
package ee.almemex.accountdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import ee.almemex.R;

public final class AccountDrawerBinding {
    private final DrawerLayout drawer;
    public final DrawerLayout drawerLayout;
    public final ListView accountList;

    private AccountDrawerBinding(DrawerLayout drawer, FrameLayout layoutContent,
                                 DrawerLayout drawerLayout, ListView accountList) {
        this.drawer = drawer;
        this.drawerLayout = drawerLayout;
        this.accountList = accountList;
    }

    public DrawerLayout getDrawerLayout() {
        return drawer;
    }

    public static AccountDrawerBinding inflate(LayoutInflater inflater,
                                               ViewGroup parent,
                                               boolean attachToParent) {
        // Inflating with attach false and then calling addView yields the layout root in both
        // cases, so bind always receives the DrawerLayout rather than the parent.
        View root = inflater.inflate(R.layout.activity_main_menu_account_drawer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AccountDrawerBinding bind(View rootView) {
        int id;
        // A break out of this labelled block jumps to the throw below, with id still holding the
        // resource that was not found.
        missingId:
        {
            id = R.id.layout_content;
            FrameLayout layoutContent = rootView.findViewById(id);
            if (layoutContent == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout root is not a DrawerLayout.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.list_accounts;
            ListView listAccounts = rootView.findViewById(id);
            if (listAccounts == null) {
                break missingId;
            }

            return new AccountDrawerBinding((DrawerLayout) rootView, layoutContent, drawerLayout,
                    listAccounts);
        }
        // getResourceName gives the readable resource name used in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
