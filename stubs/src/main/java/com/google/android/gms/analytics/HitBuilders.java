/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builds hits as maps of measurement parameters. */
public class HitBuilders {

    /**
     * HitBuilder and its set are package-private here, so callers reach only the typed setters,
     * while the real builder has a public set for any parameter.
     */
    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String type) {
            params.put("t", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            params.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", value);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("tr", revenue);
        }

        public TransactionBuilder setTax(double tax) {
            return set("tt", tax);
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("ts", shipping);
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            return set("cu", currencyCode);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public ItemBuilder setName(String name) {
            return set("in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("ip", price);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("iq", quantity);
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("cu", currencyCode);
        }
    }
}
