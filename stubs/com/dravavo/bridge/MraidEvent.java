// Stand-in for the ad SDK's MRAID event (not served): a call from the page, by name, with its arguments.
package com.dravavo.bridge;

public class MraidEvent {
    public final String name;
    public final String args;

    public MraidEvent(String name, String args) {
        this.name = name;
        this.args = args;
    }
}
