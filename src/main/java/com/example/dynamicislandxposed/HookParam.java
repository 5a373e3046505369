/*
 * Carries one intercepted call to a hook callback: the receiver, the argument array, and a result
 * slot with a separate flag. The flag lets a result set to null be told apart from no result. args
 * is stored and returned without copying, so changes made through getArgs reach the same array.
 */
package com.example.dynamicislandxposed;

public final class HookParam {
   private final Object thisObject;
   private final Object[] args;
   private Object result;
   private boolean resultSet;

   public HookParam(Object thisObject, Object[] args) {
      this.thisObject = thisObject;
      this.args = args;
   }

   public final Object[] getArgs() {
      return this.args;
   }

   public final Object getResult() {
      return this.result;
   }

   public final boolean getResultSet() {
      return this.resultSet;
   }

   public final Object getThisObject() {
      return this.thisObject;
   }

   public final void setResult(Object result) {
      this.result = result;
   }

   public final void setResultSet(boolean resultSet) {
      this.resultSet = resultSet;
   }
}
