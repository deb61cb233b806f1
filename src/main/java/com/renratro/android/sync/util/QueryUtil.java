package com.renratro.android.sync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class QueryUtil {

  private static final String TAG = QueryUtil.class.getSimpleName();

  /**
   * Generate the query string of the specific account type for retrieving all types of accounts EXCEPT the given
   * account types
   * 
   * @param accountTypesString The account types to exclude delimited by new line
   * @return The exclude account types string. Ready to be used in a database query
   */
  public static String generateExcludeAccountTypes(String accountTypesString) {
    // Builds a quoted, comma-separated list. For example, "a\nb" gives 'a', 'b', and a null input
    // gives an empty string.
    StringBuilder exclude = new StringBuilder("");
    if(accountTypesString != null){
      String[] accountTypesArray = accountTypesString.split("\n");
      int accountTypesLength = accountTypesArray.length;
      for (int i = 0; i < accountTypesLength; i++) {
        // Double single quotes so each type stays a single SQL string literal
        exclude.append("'" + accountTypesArray[i].replace("'", "''") + "', ");
      }
      int length = exclude.length();
      // Removes the trailing ", " left after the last item.
      exclude.delete(length - 2, length);
    }

    return exclude.toString();
  }

  /**
   * Find the specific accounts from the list of accounts
   * 
   * @param accountTypesString The account types that need to be searched in the original list of accounts. The
   *          account types are separated by new-line.
   * @return The Account if found. Else return null;
   */
  public static Account findAccount(Context context, String accountTypesString) {
    // Account types are tried in the given order, and the first type with any matching account
    // wins. Within a type, the first matching account in the manager's list is taken.
    Account account = null;
    String[] accountTypes = accountTypesString.split("\n");

    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccounts();
    int accountTypesLength = accountTypes.length;
    int accountsLength = accounts.length;

    for (int i = 0; i < accountTypesLength; i++) {
      String accountType = accountTypes[i];
      Log.d(TAG, "Checking for account: " + accountType);
      // Find the corresponding account for each account type
      for (int j = 0; j < accountsLength; j++) {
        Account accountTmp = accounts[j];
        if (accountType.equals(accountTmp.type)) {
          account = accountTmp;
          break;
        }
      }

      if (account != null) {
        // if we found an account in this loop, no need to findAccount anymore
        break;
      }
    }
    
    // Null when no account matches any of the types.
    return account;
  }

}
