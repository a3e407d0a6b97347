/*
 * Reports whether the device looks rooted, using two independent checks: an installed Superuser
 * package or a startable su binary.
 */
package com.briletra.kamihime;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

public class Root 
{
  public static boolean root (Context context)
  {
    // Short-circuits, so the process check is skipped once the package lookup succeeds.
    boolean bRoot = root2(context) || root3();
    return bRoot;
  }
  
  // Checks whether the Superuser app is installed
  public static boolean root2(Context context)
  {
    boolean bRoot = false;
    try
    {
      context.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
      bRoot = true;
    }
    catch(PackageManager.NameNotFoundException e) {}
    
    return bRoot;
  }
  
  // Checks whether the su binary can be started
  public static boolean root3()
  {
    boolean bRoot = false;
    try
    {
      Process process = Runtime.getRuntime().exec("su");
      // Only whether exec throws matters, so the process is destroyed immediately.
      process.destroy();
      bRoot = true;
    }
    catch(IOException e) {}
    
    return bRoot;
  }
}
