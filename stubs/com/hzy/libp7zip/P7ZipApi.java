/*
 * Stand-in for the p7zip library's P7ZipApi, which no registry serves. It runs the one command
 * that the app builds, "7z x '<archive>' '-o<folder>' -aoa": it extracts the archive into the
 * folder with commons-compress, overwriting what is there, and answers with 7-Zip's exit codes
 * (0 success, 2 fatal error such as a missing or broken archive, 7 a command it does not take).
 */
package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P7ZipApi
{
    public static int executeCommand(String command)
    {
        List<String> args = new ArrayList<>();
        Matcher matcher = Pattern.compile("'([^']*)'|(\\S+)").matcher(command);
        while (matcher.find())
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));

        if (args.size() < 3 || !args.get(0).equals("7z") || !args.get(1).equals("x"))
            return 7;

        File archive = new File(args.get(2));
        File folder = new File(".");
        for (String arg : args.subList(3, args.size()))
        {
            if (arg.startsWith("-o"))
                folder = new File(arg.substring(2));
        }

        try (SevenZFile sevenZFile = new SevenZFile(archive))
        {
            byte[] buffer = new byte[8192];
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null)
            {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }

                target.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(target))
                {
                    int count;
                    while ((count = sevenZFile.read(buffer)) > 0)
                        output.write(buffer, 0, count);
                }
            }
            return 0;
        }
        catch (IOException e)
        {
            return 2;
        }
    }
}
