// Stand-in for an Adjust event: its token and revenue.
package com.adjust.sdk;

/**
 * Keeps only the token and revenue, while Adjust's event also takes callback parameters.
 */
public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "{token=" + eventToken + (revenue == null ? "" : ", revenue=" + revenue + " " + currency) + "}";
    }
}
