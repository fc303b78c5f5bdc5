package org.pelnolor.apm.extension.logging;

public class PatternUtil {
    public static final String TRANSACTION_ID_KEY = "transactionId";

    // Inserts the transactionId MDC placeholder before the first line separator, or appends it.
    public static String appendTransactionId(String pattern) {
        // Only the first %n is used. For example, "%m%n" becomes "%m %X{transactionId} %n", and
        // "%m" becomes "%m %X{transactionId} %n".
        int nIndex = pattern.indexOf("%n");
        int len = pattern.length();
        if (nIndex == -1) {
            return pattern + " %X{transactionId} %n";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(pattern.substring(0, nIndex)).append(" %X{transactionId} ")
                .append(pattern.substring(nIndex, len));
        return sb.toString();
    }
}
