// The stand-in server's payment processor: it declines every charge (unpaid) unless a test calls
// setPaying(true). It keeps every charge it was asked for, so tests can check them.
package com.garberen.standin;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    public static final String DECLINED = "Your payment was declined";

    /** One charge asked for, and whether it went through. */
    public static final class Charge {
        public final String id;
        public final String userId;
        public final long amountCents;
        public final String description;
        public final boolean paid;

        Charge(String id, String userId, long amountCents, String description, boolean paid) {
            this.id = id;
            this.userId = userId;
            this.amountCents = amountCents;
            this.description = description;
            this.paid = paid;
        }
    }

    private final List<Charge> charges = new ArrayList<>();
    private boolean paying;

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    public synchronized Charge charge(String userId, long amountCents, String description) {
        Charge charge = new Charge("ch" + (charges.size() + 1), userId, amountCents, description, paying);
        charges.add(charge);
        return charge;
    }

    public synchronized List<Charge> charges() {
        return new ArrayList<>(charges);
    }
}
