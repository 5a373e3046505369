/*
 * Reflection helpers plus a bridge to a hooking backend supplied as Kotlin function objects.
 * setHookFn and setLogFn store them in static fields. hookMethod, hookMethodBefore and hookAll
 * pass a method and a before or after callback to hookFn, and log passes messages to logFn. Until
 * these are set, hooking calls report failure (false or 0) and log drops its message. The lookup
 * helpers catch every Throwable and return null rather than throwing.
 */
package com.example.dynamicislandxposed;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class Hooks {
   private static Function2 logFn;
   private static Function3 hookFn;
   public static final Hooks INSTANCE = new Hooks();

   private Hooks() {
   }

   public static Context currentApplication() {
      try {
         // ActivityThread is not part of the public SDK, so it is reached by name. A missing class
         // or method, a failed call, or a non-Context value all give null.
         Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
         return app instanceof Context ? (Context)app : null;
      } catch (Throwable e) {
         return null;
      }
   }

   public final Application currentApplicationOrNull() {
      Context context = this.currentApplication();
      return context instanceof Application ? (Application)context : null;
   }

   public static Class<?> findClass(String name, ClassLoader cl) {
      try {
         // Passing false for initialize means a lookup does not run the class's static
         // initializers.
         return Class.forName(name, false, cl);
      } catch (Throwable e) {
         return null;
      }
   }

   public static Method findMethodExact(Class<?> clazz, String name, Class<?>... params) {
      try {
         // getDeclaredMethod matches only methods declared on clazz itself, not inherited ones,
         // and the parameter types must match exactly.
         return clazz.getDeclaredMethod(name, Arrays.copyOf(params, params.length));
      } catch (Throwable e) {
         return null;
      }
   }

   public final Function3 getHookFn() {
      return hookFn;
   }

   public final Function2 getLogFn() {
      return logFn;
   }

   public static Object getObjectField(Object obj, String name) {
      // walk up the class hierarchy until the field is found
      for (Class<?> k = obj.getClass(); k != null; k = k.getSuperclass()) {
         Field f;
         try {
            f = k.getDeclaredField(name);
         } catch (Throwable e) {
            f = null;
         }

         if (f != null) {
            // setAccessible lets private fields be read. Because the walk starts at the runtime
            // class, a subclass field hides a same-named superclass field. A missing field and a
            // field holding null both give null.
            f.setAccessible(true);
            try {
               return f.get(obj);
            } catch (Throwable e) {
               return null;
            }
         }
      }

      return null;
   }

   /**
    * Returns how many declared methods with this name were hooked; three overloads with hookFn set
    * give 3, and with no hookFn the result is 0.
    */
   public static int hookAll(Class<?> clazz, String name, Function1<? super HookParam, Unit> after) {
      Method[] methods;
      try {
         methods = clazz.getDeclaredMethods();
      } catch (Throwable e) {
         methods = null;
      }

      if (methods == null) {
         return 0;
      }

      int n = 0;
      for (Method method : methods) {
         if (method.getName().equals(name) && hookMethod(method, after)) {
            ++n;
         }
      }

      return n;
   }

   public static boolean hookMethod(Method method, Function1<? super HookParam, Unit> after) {
      try {
         Function3 fn = hookFn;
         if (fn != null) {
            // The backend takes (method, before, after), and this call passes null for before, so
            // only the after callback is installed.
            fn.invoke(method, null, after);
         }

         // True only when a backend is set and its call did not throw.
         return hookFn != null;
      } catch (Throwable e) {
         return false;
      }
   }

   public static boolean hookMethodBefore(Method method, Function1<? super HookParam, Unit> before) {
      try {
         Function3 fn = hookFn;
         if (fn != null) {
            // Here after is null, so the callback runs before the hooked method.
            fn.invoke(method, before, null);
         }

         return hookFn != null;
      } catch (Throwable e) {
         return false;
      }
   }

   public static void log(String message) {
      Function2 fn = logFn;
      if (fn != null) {
         fn.invoke(4, message);
      }
   }

   public final void setHookFn(Function3 hookFn) {
      // A static field, so the value set through INSTANCE applies to every static helper in this
      // class.
      Hooks.hookFn = hookFn;
   }

   public final void setLogFn(Function2 logFn) {
      Hooks.logFn = logFn;
   }
}
