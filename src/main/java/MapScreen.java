/*
 * Loads a tile map from a resource file, keeps the camera inside it, and queues each frame's
 * drawing of tiles, level objects, hint and hazard markers, arrows and animated sprites. setup
 * must run after levelIndex is set and before draw, because it fills the static entry table, flag
 * arrays, item states and timers that draw, findEntry, tryClaim and checkTrigger read. loadMap
 * must run before draw or setCamera use the map sizes. Most of this state is static, so one level
 * is active at a time and other classes read it directly. tryClaim and checkTrigger link the entry
 * table with the level's message queue.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapScreen 
{
    /**
     * Tile size in pixels, read as a signed byte from the map file; draw divides by it, so it must
     * be nonzero once a map is loaded.
     */
    private static byte       tileWidth;				// Ширина тайла
    private static byte       tileHeight;				// Высота тайла
    /**
     * Index 0 is the width in columns and index 1 the height in rows; tiles are stored column by
     * column, so each column spans mapSize[1] bytes.
     */
    private int[]      mapSize;				// Размеры карты в тайлах
    private short[]    tileCodes;			// Коды тайлов
    /**
     * Parallel to tileCodes: slot i of both arrays comes from the same record of the map file.
     */
    String[]          labels;				// Текстовые метки тайлов
    /**
     * Top-left pixel of the visible 176 by 220 area, set by setCamera and shared by all instances.
     */
    static int	      cameraX;				// Смещение по X
    static int        cameraY;				// Смещение по Y
    private byte[]     tiles;					// Данные тайлов
    /**
     * Map size in pixels, tiles times tile size; setCamera uses it to bound the camera.
     */
    int	      mapPixelWidth;		// Ширина
    int	      mapPixelHeight;		// Высота
    public static int        levelIndex;			// Индекс текущего уровня
	private  GameLevel level;					// Данные игрового уровня

	/**
	 * Subtracted from the target point, so the point sits 78 pixels right of and 140 below the
	 * view's top-left corner.
	 */
	private int marginX=78; 						// Левый отступ для камеры
	private int marginY = 140; 						// Отступ сверху для камеры
	static byte 	 stageTarget; 					// Счетчик нужных предметов
	/**
	 * Twenty per-item states, all zero after setup; draw reads slots 0 to 10 and writes slots 2
	 * and 4 during enemy pranks.
	 */
	static byte[] 	 itemStates; 					// Состояние предметов
	static byte 	 pranksDone;
	private byte[]      timers;					// Счетчики
	static String		lines[];					// Массив с названиями предметов

	/**
	 * Each row holds six shorts for one hazard; draw takes the marker's x from column 4 and its y
	 * from column 1. The row index matches hazardFlags and column 3 of entries.
	 */
	static short[][] hazardData = {// Данные опасностей 
		 {30, 70, 70, 35, 53, 0}, {152, 69, 33, 38, 164, 0},{430, 64, 26, 34, 440, 2}, 
		 {475, 220, 50, 22, 497, 4}, {497, 176, 16, 30, 507, 5},{332, 62, 32, 29, 351, 2},
		 {485, 102, 60, 21, 505, 6},{474, 225, 67, 13, 510, 5}, {190, 79, 17, 25, 196, 0},
		 {460, 180, 30, 37, 475, 5}
    };
	/**
	 * One flag per hazardData row: setup sets it to 1 when any entry names that hazard, tryClaim
	 * lowers it, and draw shows a marker while it is at least 1.
	 */
	static byte[] 	 hazardFlags;
	/**
	 * Same six-short layout as hazardData, indexed by targetFlags and by column 2 of entries.
	 */
	static short[][] targetData = {// Данные подсказок
		 {58, 180, 48, 40, 85, 3}, {438, 98, 44, 13, 461, 2},{430, 190, 26, 30, 440, 5},
		 {474, 200, 63, 10, 505, 5}, {370, 55, 60, 82, 406, 2},{240, 237, 35, 19, 254, 4},
		 {460, 92, 60, 21, 485, 6}, {0, 180, 44, 29, 20, 3},{175, 182, 26, 34, 185, 3},
		 {340, 201, 40, 20, 355, 4}, {123, 73, 28, 28, 138, 0},{451, 160, 26, 46, 465, 5},
		 {50, 70, 50, 35, 73, 0}, {244, 239, 40, 17, 272, 4},{25, 182, 51, 34, 51, 3},
		 {493, 184, 42, 33, 513, 5},{113, 60, 36, 48, 130, 0}
    };
	static byte[] 	 targetFlags;
	/**
	 * Rows for the current level: column 0 is an entry id, 2 a target index, 3 a hazard index (-1
	 * means none) and 4 a claimed flag set by tryClaim; some rows carry a seventh value that
	 * checkTrigger reads.
	 */
	static byte[][]  entries;	
	
	/**
	 * Only the two-slot size array is made here; the tiles come from loadMap and the level tables
	 * from setup.
	 */
	public MapScreen(GameLevel level ) {	// Конструктор
        
		mapSize = new int[2];					// Размер карты
        this.level=level;						// Игровой уровень
	}
	
	/**
	 * levelIndex must be 0 to 6, because it indexes the seven entry tables and
	 * GameLevel.stageTargets.
	 */
	public final void setup() 				// Установка параметров уровня
	{  
		// Object rows used by draw: x, y, image id and depth per row.
		Display.entries = Display.getLevelLayout(levelIndex); // Получить список координат
	  lines = null;								// Все предметы на уровнях
	  // The array is rebuilt on each call, so a name changed for an earlier level does not carry
	  // over.
	  lines= new String[]{ "Кричать на диване в подушку",
	  						"Супер клей на стуле",
	  						"Pyrostegia в банан",
	  						"Видел на диване",
	  						"Ключ в туалете",
	  						"Пустые ведра на кран",
  							"Ведро в слона",
	  						"Лиса с полотенцем на штанге",
	  						"Крабы в баке",
	  						"Морских ежей в коврик",
	  						"Приправа в туалете",
	  						"Соус в магазине",
	  						"Весла на слона",
	  						"Арбузы и артиллерийских снарядов в песок",
	  						"Бамбук в краба дыра",
	  						"Водорослевых покрытия грабли в придорожных",
	  						"Какашки слона",
	  						"Оселок для правки с маслом в кирпичных сваях",
	  						"Осьминог в магазине",
	  						"Огненный крекер"
							};

	  // These tables are built fresh on each call, so the claimed flags in column 4 start at 0
	  // again after every setup.
	  final byte[][] level0Entries ={{14, 0, 5, 2, 0, -1}, {7, 0, 3, 1, 0, 0}, 		// Записи для всех игровых уровней
						 {1, 0, 0, 0, 0, -1}, 
						 {10, 0, 4, 0, 0, 1}                            };
	  final byte[][] level1Entries= {{5, 0, 11, 4, 0, -1}, {12, 0, 6, 1, 0, -1},
						 {3, 0, 0, 1, 0, -1}, {9, 0, 9, 3, 0, -1}, 
						 {13, 0, -1, 5, 0, -1}, {13, 0, 10,-1, 0, -1, 0},
						 {13, 0, 8, -1, 0, -1, 0}                        };
	  final byte[][] level2Entries= {{1, 0, 0, 0, 0, -1}, {7, 0, 3, 1, 0, 0},
						 {2, 0, 7, 8, 0, -1}, {16, 0, 12, 6, 0, -1}, 
						 {15, 0, 13, 7, 0, -1}                           };
	  final byte[][] level3Entries= {{9, 0, 9, 3, 0, -1}, {3, 0, 1, 1, 0, -1}, 
						 {19, 0, 14, 1, 0, -1}, {17, 0, 15, 0, 0, 7, 0}, 
						 {11, 0, 12, 0, 0, -1}, {13, 0, -1, 5, 0, -1},  
						 {13, 0, 10,-1, 0, -1, 0}, {13, 0, 8, -1, 0, -1, 0}  };
	  final byte[][] level4Entries= {{12, 0, 6, 1, 0, -1}, {0, 0, 0, 0, 0, -1}, 
						 {2, 0, 7, 8, 0, -1}, {16, 0, 12, 6, 0, -1}, 
						 {4, 0, 4, 1, 0, -1}, {15, 0, 13, 7, 0, -1}, 
						 {13, 0, -1, 5, 0, -1}, {13, 0, 10,-1, 0, -1, 0}    };
	  final byte[][] level5Entries= {{14, 0, 5, 2, 0, -1}, {9, 0, 9, 3, 0, -1}, 
						 {17, 0, 15, 0, 0, 7, 0}, {0, 0, 0, 0, 0, -1}, 
						 {18, 0, 12, 0, 0, -1}, {2, 0, 7, 8, 0, -1}, 
						 {3, 0, 1, 1, 0, -1}, {5, 0, 16, 9, 0, -1}, 
						 {13, 0, -1, 5, 0, -1}, {13, 0, 8, -1, 0, -1, 0}    };
	  final byte[][] level6Entries= {{7, 0, 3, 1, 0, 0}                              };
	  final byte[][][] levelEntries = {level0Entries, level1Entries, level2Entries, 						// Собираем все записи в один массив
							   level3Entries, level4Entries, level5Entries, level6Entries
							};
	  entries = null;		 								// Очищаем записи
	  entries = levelEntries[levelIndex];  							// Берем записи для уровня
	  targetFlags = null; 									// Очищаем подсказки
	  targetFlags = new byte[targetData.length];
	  hazardFlags = null; 									// Очищаем опасности
	  hazardFlags = new byte[hazardData.length];
	  byte num;
	  // Level 1 example: targets 11, 6, 0, 9, 10 and 8 each get count 1, and hazards 4, 1, 3 and 5
	  // get flag 1. Two rows name hazard 1, but its flag stays 1, so a single tryClaim(1) clears
	  // it and marks both rows.
	  for (int i=0; i<entries.length; i++) { 				// Заполнение флагов данными о предметах и опасностях
		// Targets are counted, so two rows with the same target give a count of 2; hazards are
		// only set to 1.
		if ((num= entries[i][2])>=0) targetFlags[num]++;
		if ((num= entries[i][3])>=0) hazardFlags[num]=1;
	  }
	  stageTarget= GameLevel.stageTargets[levelIndex]; 		// Счетчик нужных предметов
	  pranksDone=0;
	  // Names 3, 5 and 6 differ by level; levels other than 1, 3 and 5 keep the defaults.
	  if (levelIndex==1)									// Корректировка названий
		lines[3]= "Видел на диване";		
	  else if (levelIndex==3 || levelIndex==5)
		lines[3]= "Видел в бассейн";
	  if (levelIndex==5)									// Корректировка названий
		{lines[6]= "Ковшовые в пул"; lines[5]= "Пустые ведра в бак рыб";}
	  else if (levelIndex==1)
			lines[6]= "Ведро в слона";
	  itemStates= new byte[20];  							// Массив состояний предметов
	  // Levels 2 and 4 place the rake part group that is drawn near the end of draw.
	  if (levelIndex==2 || levelIndex==4)
		{Display.rakeX=255; Display.rakeY=237;}
	  timers= new byte[12];
	  // Each value falls in 0 to 19: the remainder by 20 lies in -19 to 19, and Math.abs folds it
	  // to non-negative.
	  for (int i=0; i<timers.length; i++)
	    timers[i]=(byte)Math.abs((GameLevel.random.nextInt()/1000)%20);
	}
	
	
	
	/**
	 * Reads /mapData/<str>.dat in this order: map width and height as unsigned bytes, tile width
	 * and height as signed bytes, width times height tile bytes, a short record count, then for
	 * each record a length byte, that many label bytes and a short code.
	 */
	public final void loadMap(String str) 	// Загрузка из файла 				
	{
        tiles =null; tileCodes =null;   
	    DataInputStream dataInputStream= new DataInputStream(getClass().getResourceAsStream("/mapData/" + str + ".dat"));
		try {
			mapSize[0]= toUnsigned(dataInputStream.readByte());   	 // Ширину карты
			mapSize[1]= toUnsigned(dataInputStream.readByte());   	 // Высоту карты
			tileWidth  = dataInputStream.readByte(); 		     // Ширину тайла
			tileHeight = dataInputStream.readByte();	         // Высоту тайла
			mapPixelWidth = mapSize[0]*tileWidth;			    
			mapPixelHeight= mapSize[1]*tileHeight;
			tiles= new byte[mapSize[0]*mapSize[1]];
			int i;
			// Tile bytes are column-major: byte x*height+y is column x, row y, which matches how
			// draw decodes the index.
			dataInputStream.readFully(tiles);			 // Считываем ВСЕ тайлы
			short numObjects= dataInputStream.readShort(); 	 // Количество свойств тайлов
			labels= new String[numObjects];
			tileCodes= new short[numObjects];
			for (i=0; i<numObjects; i++)
			{
				byte txtLen= dataInputStream.readByte();	 // Длина строки
				byte[] bt= new byte[txtLen];
				dataInputStream.readFully(bt);
				// Decoded with the platform default charset.
				labels[i]= new String(bt);			         // Текстовая метка
				tileCodes[i]= dataInputStream.readShort();	 // Код для тайла
			 }
			dataInputStream.close();
		  }
		catch (IOException e) 
		{ e.printStackTrace(); }
	}
    	
    /**
     * X is clamped to 0 through mapPixelWidth-176 and Y to -20 through mapPixelHeight-220. The
     * lower bound is applied first, so on a map narrower than 176 pixels the upper bound wins and
     * X becomes negative. Example: x=600 on a 560-pixel map gives 522, capped to 384; x=50 gives
     * -28, raised to 0.
     */
    public final void setCamera(int x, int y)   		// Установка камеры
    {
		// The inner assignments are overwritten by the outer one; the short casts truncate any
		// value outside the short range.
		cameraX=(short)Math.min ( cameraX = (short)Math.max( cameraX = (short)(x - marginX), 0), 
								   mapPixelWidth - 176);
		cameraY=(short)Math.min ( cameraY = (short)Math.max( cameraY = (short) (y - marginY), -20),  
				                   mapPixelHeight-220);
    }
	    
    /**
     * Maps -128..-1 to 128..255, so -1 becomes 255 and map sizes up to 255 tiles fit in one byte.
     */
    private static int toUnsigned(byte b)  				// Приведение к беззнаковому
    {
    	int i=0;
    	if (b<0) i= 256+b;
    	else i=b;
    	return i;
    }
	
	private static int frame=0;
    
    public final void draw()  							// Отрисовка карты
    {
		// Index of the tile under the camera's top-left corner: column times rows per column, plus
		// row. With 16-pixel tiles, a 20-row map and the camera at (40, 50), this is 2*20+3 = 43.
		int offset = (cameraX / tileWidth ) * mapSize[1] + (cameraY / tileHeight );
		// One extra tile in each direction covers the partial tiles at both edges; with 16-pixel
		// tiles that is 176/16+2 = 13 columns.
		for (int i = 0; i < 176 / tileWidth + 2; i++)  							// Заполнение экрана
		{
			int width = offset + i * mapSize[1];
			// Walks down one column; the index check skips tiles past either end of the array, and
			// -1 marks an empty cell. The low six bits choose the image (plus 200) and the top two
			// bits go in as the transform byte; the position is recovered from the index by
			// division and remainder by the row count.
			for (int j=width; j < width + (220 / tileHeight + 2); j++)
				if (j<tiles.length && j>=0 && tiles[j] != -1)
				 DrawQueue.addSpriteRect ( (tiles[j] & 63) + 200, j / mapSize[1] * tileWidth, j % mapSize[1] * tileHeight, 
					  0, 0, tileWidth, tileHeight, 20, (byte)(tiles[j] >> 6 & 3), 20);
 		}
		
		boolean isVisible;														// Отрисовка предметов
		int z=0;

		for (int i=0; i<Display.entries.length; i++) {
			short id= Display.entries[i][2]; 								// Объект для отрисовки

			int depth = Display.entries[i][3];								// Глубина объекта
			switch(id) {
				// While the enemy is in state 14 with counter 9 to 48, this object is skipped
				// entirely. Otherwise, if Hero.frameCode is not negative, its depth becomes
				// layerBase+1, and it falls through to the framed case.
				case 98:
					if (level.enemy.state==14) {
					  if (level.enemy.counter>=9 && level.enemy.counter<=48) break;
					  if (Hero.frameCode>=0) depth=Display.layerBase+1;
					}
					// продолжение как у объектов с кадрами
				case 6:
				case 8:
				case 78:
				case 81:
				case 103: {
					// fr stays null when a state hides the object, and then nothing is queued.
					int fr[]= null; z=id;
					switch(z) {  												// Выбор кадра по состоянию
						// itemStates[8] selects one of eight frames; states 0 and 7 give an
						// all-zero frame.
						case 6: byte state = itemStates[8]; final int[][] pair2= 
								   {{0,0,0,0},{0,0,18,13},{18,0,20,17},
									{18,0,20,17},{38,0,16,23},{0,13,14,28},
									{14,23,34,24},{0,0,0,0}
								   };
								// The offset is written back into the shared entry row, so it is
								// applied again on each draw call made while that state holds.
								if (state==2) Display.entries[i][1]+= 11;
								else if (state==7) Display.entries[i][1]-= 11;
								fr= pair2[state]; 
								break;									
						// Hidden while the enemy is in state 13 with counter 57 to 78; otherwise
						// frames are 8 units apart, so state 2 starts at 16.
						case 8: 
								if (level.enemy.state==13 && (level.enemy.counter>=57 && level.enemy.counter<=78));
								else { byte state2= itemStates[1]; fr= new int[]{8*state2,0,8,9};} 
								break;
						case 78: fr= new int[]{12,0,21,35}; break;
						// Only state 1 selects the first frame; any other value selects the
						// second.
						case 81: byte state4; 
								 if ((state4= itemStates[3])==1) fr= new int[]{0,0,30,32};
								 else fr= new int[]{0,32,30,20};
								 break;
						case 98: byte state5 = itemStates[0]; 
								 fr= new int[]{12*state5,0,12,12}; break;
						// State 2 hides the object; state 1 also queues a small overlay 15 pixels
						// above it.
						case 103: byte state6; if ((state6= itemStates[2])!=2)  {
									fr= new int[]{0,6,17,22};
									if (state6==1)
										  DrawQueue.addSpriteRect ( z, Display.entries[i][0]+2, Display.entries[i][1]-15, 2, 0, 12,6, 36, (byte)0, 35);
							 } break;	
						default: break;
					}
					if (fr!=null)   {
						DrawQueue.addSpriteInts(id, Display.entries[i][0], Display.entries[i][1], fr, 36, (byte)0, depth);
					} break;
				}
				default:
					isVisible=true;
					switch(id) {												// Скрытие объектов по состоянию
						// Hidden while enemy state 14 shows sprite frame 9 to 15; otherwise its
						// depth is raised in the same way as id 98.
						case 4: 
							if (level.enemy.state==14) {
							  if (level.enemy.spriteFrame>=9 && level.enemy.spriteFrame<=15) isVisible=false;
							  else { if (Hero.frameCode>=0)	depth=Display.layerBase+1;}
							} break;
						case 7: if (itemStates[9]==1) isVisible=false; else; break;
						// Hidden once the entry with id 10 is claimed; if no such entry exists, it
						// stays visible. z is reused here as a row index.
						case 11:
								if ((z=findEntry(10, -1, -1))!=-1 && entries[z][4]!=0) isVisible=false; break;
						case 12:
								if ((z=findEntry(11, -1, -1))!=-1 && entries[z][4]!=0) isVisible=false; break;
						// Ids 42, 80 and 105 show only when their state is nonzero; ids 7 and 68
						// hide when their state is 1.
						case 42: if (itemStates[7]==0) isVisible=false; break;
						case 68: if (itemStates[4]==1) isVisible=false; break;
						case 80: if (itemStates[10]==0) isVisible=false; break;
						case 105: if (itemStates[5]==0) isVisible=false; else; break;
						default: break;
					}
					if (isVisible) DrawQueue.addImage ( id, Display.entries[i][0],Display.entries[i][1], 36, (byte)0, depth);
					break;
			}
			// Id 5 is queued a second time, shifted right by its own image width and drawn with
			// transform 1.
			switch(id) {	// Повторная запись для некоторых объектов
				case  5: int width=DrawQueue.getImage(id).getWidth(); 
						  DrawQueue.addImage( id, Display.entries[i][0]+width, Display.entries[i][1], 36, (byte)1, depth);
						break;
				default: break;
			}
		}							
		
		if (!Hero.targetLocked) {
															
			for (int i = 0; i < hazardFlags.length; i++) 						// Метки опасностей
			{
				if (hazardFlags[i] >= 1) 
				{
					// Hazard markers move down one pixel on alternate groups of four frames; row 6
					// is shifted 6 pixels left and 20 pixels up.
					int x = hazardData[i][4]; int y = hazardData[i][1];
					if (i == 6) 
						{ x-= 6; y-= 20;}
						DrawQueue.addSpriteRect (1, x, y + GameLevel.frameCount / 4 % 2,
						0, 0, 13, 15, 33, (byte) 0, 50);
				}
			}
			for (int i = 0; i < targetFlags.length; i++) 					    // Метки подсказок
			{
				if (targetFlags[i] >= 1) 
				{
						// Hint markers use the frame starting at 13 and move up instead of down;
						// row 6 is moved 20 pixels right and 31 pixels up.
						int x = targetData[i][4]; int y = targetData[i][1];
						if (i == 6) 
							{ x += 20; y -= 31; }
						DrawQueue.addSpriteRect (1,x, y - GameLevel.frameCount / 4 % 2,13, 0, 13, 15, 33, (byte) 0, 50);
				}
			}
				
			// Arrow offsets alternate between 0 and 4 pixels every three frames; the third arrow,
			// shown on levels 1, 2 and 4, moves by 3 pixels instead.
			DrawQueue.addSpriteBytes (2, 395 + (GameLevel.frameCount / 3 % 2 << 2), 228, Display.arrowFrames[1], 6, (byte) 0, 30);
			DrawQueue.addSpriteBytes (2, 307, Actor.areaBounds[4][2] - 7 - (GameLevel.frameCount / 3 % 2 << 2), Display.arrowFrames[2], 33, (byte) 0, 30);
			if (levelIndex == 1 || levelIndex == 2 || levelIndex == 4) 
			{
					DrawQueue.addSpriteBytes (2, 454, 116 - GameLevel.frameCount / 3 % 2 * 3, Display.arrowFrames[3], 6, (byte) 0, 30);
			}
		}
		
		// itemStates[6] starts at 0, so the rake shows unless that state is set negative.
		if ((levelIndex == 2 || levelIndex == 4) && itemStates[6] >= 0)
		{
				Display.drawPartGroup (Display.rakeX, Display.rakeY, itemStates[6], false);
		}
		
		Display.drawPlayerSprites (371, 95, 0, false);
	
		if (levelIndex == 1 || levelIndex == 2 || levelIndex == 4)
		{
			Hero enemy = level.enemy;
			// During prank state 11, the frame comes from a per-prank sequence indexed by
			// counter-41. Otherwise it cycles 0, 1, 2 every three frames; for example, frameCount
			// 7 gives 2.
			if (enemy.engaged && enemy.state == 11 && enemy.counter >= 41) // Кадр берется из последовательности анимации
			{
					z = enemy.counter - 41; byte[] array = null;
					switch (enemy.prankId)
					{
						// From step 3 on, prank 6 toggles itemStates[2] between 0 and 2, which
						// makes object 103 blink, and queues a stream frame picked from bt0.
						case  6: 	if (z == 1) itemStates[2] = 0;
									else if (z > 2) itemStates[2] = (byte) (z % 2 == 0 ? 0 : 2);
								  	array = new byte[] {2, 3, 4, 5, 6, 5, 6, 5, 6, 5, 6, 4, 0, 0};
									if (z >= 3) {
										final byte[] bt0={0, 1, 2, 1, 2, 1, 2, 1, 3};	 
										byte bt= bt0[z - 3];
										DrawQueue.addSpriteBytes (23, 446, 89, Display.streamFrames[bt], 36, (byte) 0, Display.layerBase + 1);
									}
								  	break;
						case 12: 	array = new byte[] {2, 4, 8, 8, 7, 7, 8, 8, 7, 7, 8, 8, 7, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2};
									// On steps whose frame is 2 or less, prank 12 flips
									// itemStates[4], which hides object 68 when it is 1.
									if (array[z] <= 2) itemStates[4] = (byte) (z % 2);
									break;
						default: break;
					}
					// frame is static, so its last value persists between calls.
					frame = array[z];
			}
			else frame = GameLevel.frameCount / 3 % 3;
			// The position comes from the sequence pair for the frame; frames 7 and above sit 5
			// pixels lower.
			Display.drawShapeGroup (546 - Display.sequence[2 * frame], 41 + Display.sequence[2 * frame + 1]
					+ (frame >= 7 ? 5 : 0), frame, false);
		}
		
		// Each sprite owns three timers: x jitter, y jitter and age. Age rises by one per call;
		// once it was 50 or more, all three are redrawn from 0 to 19, so the age never nears the
		// byte limit. Example: sprite 1 with an x timer of 10 sits at 15+135+60 = 210.
		for (int i = 0; i < 4; i++) {							// Четыре спрайта со случайным положением
			int sec = timers[i*3 + 2]; // Значение счетчика до увеличения
			if (timers[i*3 + 2]++ >= 50) {
				for (int j = 0; j < 3; j++) {
					byte tm= (byte)Math.abs((GameLevel.random.nextInt()/1000)%20);	
					timers[i*3 + j] = tm; 
				}
			}
			// The flash frame uses the age from before the increment, so it advances every two
			// calls.
			DrawQueue.addSpriteBytes(32, (15 + i * 135) + timers[i*3]*6, 260 + (timers[i*3+1] % 3), 	// Базовая позиция + случайное смещение
									Display.flashFrames[(sec/2) % 4], 3, (byte) 0, 50);
		}	

		
    }

		
	/**
	 * Returns the first row that matches any criterion not given as -1; for example, findEntry(-1,
	 * 10, -1) finds the row whose target is 10. With all three set to -1, it returns -1.
	 */
	public static int findEntry(final int ent, final int stg, final int flg) 	// Поиск записи
	{
		for (int i = 0; i < entries.length; ++i) 
		{
			if ((ent != -1 && entries[i][0] == ent)  || 
					(stg != -1 && entries[i][2] == stg)  || 
					(flg != -1 && entries[i][3] == flg)) return i;
		}
		return -1;
	}
	
	/**
	 * Acts only while the hazard flag is at least 1: it decrements the flag, queues each row
	 * naming that hazard as a message and marks unclaimed rows as claimed. Returns true only if
	 * some row named the hazard.
	 */
	public final boolean tryClaim(byte idx) 									// Снятие метки опасности и отметка записей
	{
		boolean f= false;
		if (hazardFlags[idx] >= 1) 
		{
			hazardFlags[idx]--;   									
			for (int i = 0; i < entries.length; ++i) 
			{
				if (entries[i][3] == idx) {
					f=true;
					level.addMessage(entries[i]);
					if (entries[i][4] == 0) entries[i][4] = 1;
				}
			}
		}
		return f; 
	}
	
	/**
	 * Checks the selected queued message. For id 13 with ending 10 or 8, and for id 17 with ending
	 * 15, the result is whether the row for that target has 2 in its seventh column; in any other
	 * case it matches when the message's target equals ending. Returns false when the queue is
	 * empty.
	 */
	public final boolean checkTrigger(byte ending)
	{
		if (level.messageQueue.size()>0) {
			byte[] entry= (byte[])level.messageQueue.elementAt(level.selectedMessage);
			if ((entry[0]==13) && (ending==10 || ending==8)) 
			{
				int f= findEntry(-1, ending, -1);
				if (entries[f][6]==2) return true;	
			} 
			else if ((entry[0]==17) && (ending==15))
			{
					int f= findEntry(-1, ending, -1);
					if (entries[f][6]==2) return true;	
			} 
			else if (entry[2]==ending) return true;
		}
		return false;
	}


}
