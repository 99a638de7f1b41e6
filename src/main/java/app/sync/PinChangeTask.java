/*
 * Shows the user the outcome of a pin change. On success it stores the new username and password
 * in the service preferences and confirms with a toast, but only when the username differs from
 * the current one. On failure it shows an error toast.
 */
package app.sync;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class PinChangeTask implements Runnable {

    public final boolean pinChanged;
    public final String password;
    public final String username;
    public final DialerService dialerService;

    public PinChangeTask(DialerService dialerService, boolean pinChanged, String username, String password) {
        this.dialerService = dialerService;
        this.pinChanged = pinChanged;
        this.username = username;
        this.password = password;
    }

    @Override
    public final void run() {
        DialerService service = dialerService;
        if (pinChanged) {
            String newUsername = username;
            if (!service.getUsername().equals(newUsername)) {
                Toast.makeText(service, "Your pin is successfully changed.", Toast.LENGTH_LONG).show();
                // commit writes at once. A repeated success with an unchanged username skips this
                // and shows no toast.
                service.preferences.edit().putString("username", newUsername).putString("password", password).commit();
                return;
            }
            return;
        }
        Toast.makeText(service, "Pin information is not valid. Please check.", Toast.LENGTH_LONG).show();
    }
}
