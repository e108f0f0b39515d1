/*
 * Callback that hands an Engine object to whoever implements it.
 */
package br.com.ixdato.devtrack.interfaces;

import br.com.ixdato.devtrack.models.Engine;

public interface CustomMqttListener {

    void customMqtt(Engine engine);
}
