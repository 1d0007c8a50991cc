/*
 * Screen contract receiving disconnection and import activation results, plus menu refresh
 * requests.
 */
package com.gallavio.client.ui;

public interface ServiceInfoScreen extends Screen{

    void setAccountDisconnectionResult(boolean success);

    void invalidateMenu();

    void setImportActivatedResult(boolean active);
}
