package com.gallavio.client.ui;

/**
 * Screen to show the user connections.
 */
public interface MyConnectionsScreen extends Screen {


}
