// Stand-in for the Neutron client library's exception: a failed call with the server's code.
package de.exitgames.neutron.client;

public class d extends Exception {

    private final int code;

    public d(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The code of the failure, such as 101 for an unknown user. */
    public int a() {
        return code;
    }
}
