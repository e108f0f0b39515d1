/*
 * Callback that receives a request's response body as one raw string.
 */
package br.com.ixdato.devtrack.interfaces;

public interface JSONRequestListener {


    void onResponse(String response);
}
