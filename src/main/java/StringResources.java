/*
 * Keeps the display strings in one array that other code reads by index, with built-in defaults.
 * loadStrings overwrites those entries in order from a line-based resource, read through GbReader
 * and LineReader. Blank lines are skipped, and reading stops when the array is full or the input
 * ends. On success the resource path is recorded in Settings, and Settings.apply, refresh and save
 * run in that order. The method returns false when the path is null or when opening, reading or
 * closing the resource throws.
 */
import java.io.InputStream;

/** Container and loader for string resources. */
public final class StringResources
{
  /**
   * Strings (localized).
   */
  public static String [] strings = 
   {
    "По умолч.",                          //0
    "OK",                                 //1
    "Выбор",                              //2
    "Отмена",                             //3
    "Назад",                              //4
    "Настройки",                          //5
    "Библиотека",                         //6
    "Управление",                         //7
    "Режимы",                             //8
    "Сервисы",                            //9
    "Допол-но",                           //10
    "Настройки",                          //11
    "Язык",                               //12
    "Скины",                              //13
    "Выход",                              //14
    "Авт. Обновление",                    //15
    "Польз. Обновлен.",                   //16
    "Текущий Трек",                       //17
    "Текущий Список",                     //18
    "Тексты",                             //19
    "Эквалайзер",                         //20
    "Воспроизв.",                         //21
    "Пауза",                              //22
    "Стоп",                               //23
    "След-щий",                           //24
    "Пред-щий",                           //25
    ">>>   >>>",                          //26
    "<<<   <<<",                          //27
    "Гром-сть +",                         //28
    "Гром-сть --",                        //29
    "Повтор Списка",                      //30
    "Повтор Сингла",                      //31
    "По Списку",                          //32
    "Случайный",                          //33
    "\"Рассказать Другу\"",               //34
    "Поиск Музыки",                       //35
    "Поиск Текстов",                      //36
    "Откл. Сеть",                         //37
    "Топ Лист",                           //38
    "Муз. Сообщество",                    //39
    "Начало отрезка",                     //40
    "Конец отрезка",                      //41
    "Отменить повтор",                    //42
    "Оставшееся время",                   //43
    "Время трека",                        //44
    "Блокировка клавиш",                  //45
    "Подсветка",                          //46
    "Спящий режим",                       //47
    "Размер экрана",                      //48
    "Повернуть Экран",                    //49
    "Рассказать Другу",                   //50
    "Общие",                              //51
    "Шрифт",                              //52
    "Будильник",                          //53
    "Гор. кнопки",                        //54
    "Обложки",                            //55
    "О проге",                            //56
	
    "Текущий Трек",                       //57
    "Выбрать Плейлист",                   //58
    "Текущ. Библиотека",                  //59
    "Последний Трек",                     //60
    "Добавить Файлы",                     //61
    
    "Рекомендуемый",                      //62
    "Новый",                              //63
    "Папки ",                             //64
    "Альбом ",                            //65
    "Исполнитель",                        //66
    "Жанр",                               //67
    "Менедж.",                            //68
    "Переимен.",                          //69
    "Сортировка",                         //70
    "Отметить",                           //71
    "Поиск...",                           //72
    "Открыть",                            //73
    "Добавить",                           //74
    "В плелист",                          //75
    "Атрибуты",                           //76
    "Удалить",                            //77
    "Удалить текст",                      //78
    "На уровень +",                       //79
    "На уровень --",                      //80
    
    "Название",                           //81
    "Исполнитель",                        //82
    "Альбом",                             //83
    "Отметить",                           //84
    "Отметить всё",                       //85
    "Реверс меток",                       //86
    "Снять всё",                          //87
    "Набор текстов",                      //88    
    "Авт. загрузка",                      //89
    "Настройки текстов",                  //90    
    "Опереж. 0.5с",                       //91
    "Задержка 0.5с",                      //92
    "Сброс 0.0с",                         //93
    "Изм. Эквалайзер",                    //94
    "Редактировать",                      //95
    "Сброс",                              //96
    "Читать ",                            //97
    "Сохранить",                          //98
    "Обновление",                         //99
    "Время",                              //100
    "Отображение",                        //101
    "Слева",                              //102
    "По центру",			                  //103
    "Справа",                             //104	
    "Обычный",                            //105
    "Выйти из SamplePlayer?",             //106
    "Поиск песен",                        //107
    "Просмотр Файлов",                    //108
    "Просмотренно Папок",                 //109
    "Инфо",                               //110
    "Неизвестный",                        //111
    "Инфо",                               //112
    "Внимание!",                          //113
    "Объем",                              //114
    "Добавить",                           //115
    "Не совпадают",                       //116
    "Файл уже существует",                //117  
	
    "Время ",                             //118
    "Часов(ч)",                           //119
    "Минут(м)",                           //120
    "Секунд(с)",                          //121
    
    "Маленький",                          //122
    "Средний",                            //123
    "Большой",                            //124
    
    "Полужирный",                         //125
    
    "Разрешить",                          //126
    "Отключить",                          //127
    "Интервал перемотки",                 //128
    "Спящий режим",                       //129
    
    "Останов. воспр.",                    //130
    "Выход из прог.",                     //131
    "Системная Папка",                    //132
    "Системная Папка",                    //133
    "После перезапуска",                  //134
    "Подтверждать выход",                 //135
    
    "Авт. выбор",                         //136  
    "История  Changliang",                //137
    
    "Выбрать",                            //138
    
    "Меню",                               //139
    
	"Останов. время",                     //140
    "При наличии",                        //141
	"Гром-сть",                           //142
    "Расширен. стерео",                   //143
    "Усиление басов",                     //144
    "Автостарт",                          //145
    "Размер",                             //146
    "Объем",                              //147
    "Долгое",                             //148
    "Не установлено",                     //149
    "Заблокировано",                      //150
    "для разблок.",                       //151
    "Достигнуто",                         //152
    "Караоке",                            //153
    "Плавно",                             //154
    "Поиск вперед",                       //155
    "Поиск назад",                        //156
    "Подключение",                        //157
    "CMWAP",                              //158
    "CMNET",                              //159
    "Произведено",                        //160
    "Поиск текстов",                      //161
    "",                                   //162
    "Создать новый",                      //163
    "Название",                           //164
    "След-щий",                           //165
    "Перетекание",                        //166
    "Сканер",                             //167
    "Скин",                               //168
    "Визуализация",                       //169
    "Обложки",                            //170
    "Браузер",                            //171
    "Очистить",                           //172
    "Динамич. эффекты",                   //173
    "Убрать голос",                       //174
    "Авт. сохранение",                    //175		
    "Читать встроенные изображения",      //176		
    "Как фоновый рис.",                   //177		
    "Вверху",                             //178		
    "По центру",                          //179
    "Черепица",                           //180		
    "Прочный",                            //181		
    "                  Перевод: Translator        ", //182
    "Сканировать диски сразу",            //183    
    "Режим совместим.",                   //184
    "Читать ",                            //185
    "Возможны Ошибки!",                   //186    
    "Тип файлов",                         //187    
    "Конфликт настроек кнопок",           //188
    "Не передумали",                      //189
    "Создано...",                         //190
    "Удаленно...",                        //191
    "Подождите...",                       //192
    "Будильник",                          //193  
    "Отключение",                         //194  
    "Каталог не пуст.",                   //195
    "Только чтение",                      //196
    "Битрейт: ",                          //197
    "Частота: ",                          //198
    "Кол. каналов: ",                     //199
    "Файлы будут удалены",                //200     
    "Удалить Файлы",                      //201      
    "Нет доступа к файлу",                //202     
    "Все треки",                          //203
    "Завершено",                          //204
    "Сообщить об ошибке!",                //205    
    " Откр.",                             //206    
    "Версия: ",                           //207    
    "Яркость Подсветки",                  //208
    "выбрать тогда, когда не сканирует",  //209
    "(уровнем выше)",                     //210
    "Constructing"                        //211
   };

  /**
   * Load strings from an input stream containing text lines.
   * 
   * @param path the filename or path to load from
   * @return true if the loading finished successfully
   */
  public static boolean loadStrings(String path)
  {
    // A null path returns false before anything is opened, so the array keeps its current
    // contents.
    if (path == null)
      return false;
    // Both handles are declared outside the try so the catch block can close them; either may
    // still be null there, depending on where the failure happened.
    LineReader reader = null;
    java.io.InputStream in = null;
    try
    {
      in = ResourceLoader.open(path);
      // The raw stream is wrapped in GbReader and then in LineReader. The loop below relies on
      // LineReader.readLine returning one line per call and null at the end of input.
      reader = new LineReader(new GbReader(in));
      // pos counts only stored lines, so it is always the index of the next entry to overwrite,
      // independent of how many blank lines were skipped.
      int pos = 0;
      String line;
      // The loop ends at whichever comes first: pos reaching strings.length (212 entries, indices
      // 0 to 211) or the end of input. Lines beyond 212 stored ones are never read. A shorter file
      // replaces only a prefix: a file with 3 non-blank lines changes entries 0 to 2, and entries
      // 3 to 211 keep their previous text.
      while ((pos < strings.length) && ((line = reader.readLine()) != null))
      {
        //Skip empty lines
        if (line.trim().length() != 0)
          strings[pos++] = line;
      }
      // If this close throws, control jumps to the outer catch and the method returns false, even
      // though the array has already been overwritten and Settings has not been touched.
      in.close();
      // The path is stored before apply, refresh and save run, so those calls see the new language
      // name.
      Settings.langName = path;
      // A Settings instance is created and discarded before the static calls that follow.
      new Settings();
      // Exceptions from the settings steps are swallowed. The loaded strings stay in place and the
      // method still returns true even when settings could not be applied or saved.
      try
      {
        // The three steps run in order, and an exception in one skips the rest. A failing apply
        // means refresh and save never run.
        Settings.apply();
        Settings.refresh();
        Settings.save();
      } catch (Exception e) { }
      // true means the strings were read and the stream closed; it does not guarantee that the
      // settings steps completed.
      return true;
    } catch (Exception e)
    {

      // This block runs when opening, reading or the earlier close fails. Nothing is rolled back:
      // a read failure after 50 stored lines leaves entries 0 to 49 replaced and the rest
      // unchanged. If the failure came before reader was created, reader is null and the resulting
      // exception is ignored.
      try { reader.close(); } catch (Exception e1) { }
      // The stream is closed on its own because it can be open while reader is still null, for
      // example when wrapping it failed. When opening failed, in is null and this close is
      // silently skipped.
      try { in.close(); } catch (Exception e1) { }
      // On this path Settings.langName is left unchanged whenever the failure happened before the
      // path was recorded.
      return false;
    }
  }
}
