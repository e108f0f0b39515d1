package br.com.ixdato.devtrack.services;

import android.app.Activity;

import br.com.ixdato.devtrack.activities.MainActivity;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Service de atualização de firmware (DFU) das smart tags.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
