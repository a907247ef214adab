/*
 * Contract for starting, stopping and dispatching integer actions to an Android Service.
 */
package app.vpn.core;

import android.app.Service;

public interface ServiceController {

    boolean handleAction(int action);

    void start();

    void stop();

    Service getService();
}
