/*
 * Describes the collation of a collection. Its enums carry the exact values the server option
 * takes: three of them map each constant to a lowercase text, and Strength maps to a level number.
 * The options test shows these values in the driver's collation document. It also shows that an
 * empty locale drops the whole collation.
 */
package io.toro.martini.database.mongodb;

/**
 * Collation of a collection; a null member is not sent to the server.
 */
public record Collation(String locale, Boolean backwards, Boolean caseLevel, Boolean normalization,
                        Boolean numericOrdering, Alternate alternate, MaxVariable maxVariable,
                        CaseFirst caseFirst, Strength strength) {

    public enum Alternate {
        SHIFTED("shifted"),
        NON_IGNORABLE("non-ignorable");

        /**
         * Text written into the collation document; for example, NON_IGNORABLE gives
         * 'non-ignorable'.
         */
        private final String value;

        Alternate(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MaxVariable {
        PUNCT("punct"),
        SPACE("space");

        /**
         * SPACE gives 'space' in the collation document, as the options test expects.
         */
        private final String value;

        MaxVariable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum CaseFirst {
        UPPER("upper"),
        LOWER("lower"),
        OFF("off");

        /**
         * UPPER gives 'upper' as the caseFirst value.
         */
        private final String value;

        CaseFirst(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Strength {
        PRIMARY,
        SECONDARY,
        TERTIARY,
        QUATERNARY,
        IDENTICAL;

        /**
         * Levels follow declaration order, from PRIMARY as 0 + 1 = 1 to IDENTICAL as 4 + 1 = 5,
         * which the options test expects. Reordering or inserting constants shifts every level.
         */
        public int getIntRepresentation() {
            return ordinal() + 1;
        }
    }
}
