/*
 * Reports whether external storage is currently mounted by comparing its state with MEDIA_MOUNTED.
 */
package ru.eldario.mordorlauncher;

import android.os.Environment;

public class CheckForSDCard
{
    // Метод для проверки наличия SD-карты
    public static boolean isSDCardPresent()
    {
        if (Environment.getExternalStorageState().
                equals(Environment.MEDIA_MOUNTED))
        {

            return true;
        }

        return false;
    }
}
