package tech.lanvatec;

import java.util.ArrayList;

public class ParseOutputHelper {
    /**
     * Character code 34 is the double quote that wraps each device name in the ffmpeg listing.
     */
    static final char QUOTE = 34;

    /**
     @brief Функция предназначена для парсинга вывода ffmpeg со списком устройств DirectShow.
     Функция находит в строке подстроку "DirectShow audio devices", выставляет флаг. Из каждой нечётной по счёту строки
     после неё берётся секция, ограниченная двойными кавычками; такие секции записываются в список и возвращаются.
     @param [in] str строка результата выполнения "ffmpeg".
     @return Возвращает список, в котром хранится названия микрофонов.
     */
    public static ArrayList<String> findMicrophones(String str){
        // Splitting on "\n" alone leaves any "\r" on the line, but it sits outside the quotes and
        // never reaches a name.
        String arr[] = str.split("\n");
        boolean findStartStr = false;
        String microphone;
        // Counts every line after the header, with or without quotes, so only lines 1, 3, 5… after
        // it can yield a name. If quoted lines 1 to 4 follow the header, names come from lines 1
        // and 3.
        int lineIndex = 1;

        ArrayList<String> microName = new ArrayList<>();
        for(String line : arr){
            if (!findStartStr) {
                // With an empty end marker the search returns "" rather than null, so any line
                // containing the header sets the flag.
                if ((findSubstring(line, "DirectShow audio devices", "")) != null) {
                    findStartStr = true;
                }
            }
            else{
                String quote = String.valueOf(QUOTE);
                if ((microphone = findSubstring(line, quote, quote)) != null) {
                    if (lineIndex % 2 != 0) {
                        microName.add(microphone);
                    }
                }
                lineIndex++;
            }
        }
        return microName;
    }

    /**
     @brief Функция находит подстроку, ограниченную substringBegin и substringEnd. Если они не найдены возвращаеться null
     @param [in] str строка результата выполнения "ffmpeg".
     @param [in] substringBegin начало строки, которая ищется, подстрока является исклюяемой.
     @param [in] substringEnd конец строки, которая ищется, подстрока является исклюяемой.
     @return возращает искомую подстроку, иначе null */
    public static String findSubstring(String str, String substringBegin, String substringEnd){
        if (str == null || substringBegin == null || substringEnd == null){
            return null;
        }
        int start = str.indexOf(substringBegin);
        if (start != -1) {
            // The end is searched only after the begin marker, so the same delimiter finds the
            // closing quote, not the opening one. An empty end gives an empty string.
            int end = str.indexOf(substringEnd, start + substringBegin.length());
            if (end != -1) {
                return str.substring(start + substringBegin.length(),end);
            }
        }
        return null;
    }

    /**
     @brief Функция конвертирует строку, которая имеет формат "%H:%M:%S.%M", вывод из ffmpeg, в число время в милисеундах.
     @param [in] time строка из ffmpeg.
     @return возращает число - время в милисекундах. */
    public static long convertTime(String time) {
        // Fixed positions require the exact "HH:MM:SS.ff" layout; shorter input throws
        // StringIndexOutOfBoundsException.
        String h = time.substring(0,2);
        String m = time.substring(3,5);
        String s = time.substring(6,8);
        String subsec = time.substring(9, time.length());


        // Example: "01:02:03.45" gives 3600000 + 120000 + 3000 = 3723000.
        long timeMs = Long.parseLong(h) * 3600000 + Long.parseLong(m) * 60000 + Long.parseLong(s) * 1000;
        // The fraction is read as hundredths (x10), so "45" adds 450 ms.
        timeMs += Long.parseLong(subsec)*10;
        return timeMs;
    }

    /**
     @brief Функция конвертирует время в милисекундах в строку, которая имеет формат "%H:%M:%S.%M", вывод из ffmpeg.
     @param [in] time миллисекунды.
     @return возращает строку времени. */
    public static String convertTime(long time){
        long h,m,s,ms;
        // Example: 3723450 ms gives ms=450, s=3, m=2, h=1, printed as "01:02:03.450".
        ms = time % 1000;
        time = time / 1000;
        s = time % 60;
        m = (time/60) % 60;
        // Hours wrap at 24, so 25 h prints as "01".
        h = (time/3600) % 24;

        String curTime = String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
        return curTime;
    }
}
