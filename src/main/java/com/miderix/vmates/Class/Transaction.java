package com.miderix.vmates.Class;

/**
 * Holds a transaction as strings only; TransactionAdapter checks transactionType against
 * AppConfig.CREDIT, and coins is not numeric.
 */
public class Transaction {
    public String transactionType = "";
    public String type = "";
    public String coins = "";
    public String description ="";
    public String date = "";
}
