/*
 * Describes how a collection validates documents; each enum holds the lowercase text the server
 * option uses. The options test expects WARN and MODERATE to arrive as 'warn' and 'moderate'. It
 * also expects an empty validator to leave the validator, action and level all unset.
 */
package io.toro.martini.database.mongodb;

/**
 * Document validation of a collection; the validator is a JSON text.
 */
public record ValidationOptions(String validator, ValidationAction validationAction,
                                ValidationLevel validationLevel) {

    public enum ValidationAction {
        ERROR("error"),
        WARN("warn");

        private final String value;

        ValidationAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ValidationLevel {
        OFF("off"),
        STRICT("strict"),
        MODERATE("moderate");

        private final String value;

        ValidationLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
