package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable {

   
    public static Font smallFont = Font.getFont('\u0000', '\u0000', '\b');
    public static Font font;

    public static final int screenWidth;
    public static final int screenHeight;

    public Main game;        
 
    public static boolean soundEnabled;
    public static boolean musicEnabled;            
         
    public boolean layoutPending = false;
    
    public boolean dirty = false;        
      
   
    public static boolean gameOver = false;            
    public static boolean battleMode = false;              
    public static int currentMapId;
    public static Camera currentMenu;    
    public static Camera mapB;
    public static BattleScene dialog2; 
    public static Actor[] sprites;
    public static Actor cursorSprite;
    public static Actor hoveredItem;    
    public static Actor[] actors;
    public static Combatant[] heroes;
    public static Vector party;
    public static Vector itemList;
    public static int selectedIndex;
    public static int frameCounter = 0;        
    public Vector pendingMessages = new Vector();
    public static int gold;
    public static int cultivationPoints;
    public static Image background;
    public Graphics canvasGraphics;
    public RippleEffect scene;
    public boolean confirmOverwrite = false;
    public static int cameraTarget;
    public static boolean infoShown = false;
    public int frameCounter2;
    public int mapY;
    public int bounceOffsetB;
    public int bounceOffsetA;    
    public int menuStep;    
    public int listCount;    
    public int labelCount;    
    public static boolean[][] unlockedFlags;
    public static boolean[][] seenFlags;    
    public boolean crafting;    
    public static boolean mapDirty = false;
    public static int menuIndex2 = 0;
    
    public static final short animTable[];
    public static int activeQuestIndex;
    public static Inventory inventory2;
    public static Settings[] cellStates;
    public static int cursorX3;
        
 
private static void saveGame() {
    try {
        RecordStore store = RecordStore.openRecordStore("DSFXL", true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeInt(currentMapId);        

            // on map 43 a fixed spot is saved instead of the player's position
            if(currentMapId == 43){
                int tempx = Actor.pool[0].posX;
                int tempy = Actor.pool[0].posY;
                Actor.pool[0].posX = 122;
                Actor.pool[0].posY = 181;                
                
                out.writeInt(Actor.pool[0].posX);
                out.writeInt(Actor.pool[0].facing);
                                
                Actor.pool[0].posX = tempx;
                Actor.pool[0].posY = tempy;                  
            }else{
                out.writeInt(Actor.pool[0].posX);
                out.writeInt(Actor.pool[0].facing);                   
            }    
            
        out.writeInt(gold); 
        out.writeInt(cultivationPoints);
        out.writeInt(party.size()); 
        out.writeInt(itemList.size());             
        
            EquipData w;
            for (int i = 0; i < itemList.size(); i++) {
                w = (EquipData) itemList.elementAt(i);
                out.writeShort(w.itemId);
                out.writeBoolean(w.equipped);
                out.writeInt(w.amount);
            }            
            
        for (int i = 0; i < party.size(); i++) {
            out.writeInt(((Combatant) party.elementAt(i)).id);
        }
                   
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                out.writeInt(i); 
                      out.writeInt(heroes[i].id);                
                            out.writeInt(heroes[i].hp);
                            out.writeInt(heroes[i].mp);        

                            out.writeInt(heroes[i].attack);
                            out.writeInt(heroes[i].defense);
                            out.writeInt(heroes[i].speed);       

                            out.writeInt(heroes[i].magic);
                            out.writeInt(heroes[i].wisdom);
                            out.writeInt(heroes[i].level);                      

                            out.writeInt(heroes[i].exp);
                            out.writeInt(heroes[i].skillPoints);                      
                            out.writeInt(heroes[i].tier);    
                            out.writeInt(heroes[i].rank);
                            out.writeInt(heroes[i].stars);                      


                            for (int s = 0; s < heroes[i].slots.length; s++) {
                                out.writeInt(heroes[i].slots[s]);
                            }  

                            out.writeInt(heroes[i].equipment.size());                                                            

                            EquipData e;
                            for (int f = 0; f < heroes[i].equipment.size(); f++) {
                                e = (EquipData) heroes[i].equipment.elementAt(f);
                                out.writeShort(e.itemId);
                                out.writeBoolean(e.equipped);
                                out.writeInt(e.amount);
                            }        
                            
                            int empty = 0;
                            for (int g = 0; g < heroes[i].skillSlots.length; g++) {                               
                                if(heroes[i].skillSlots[g] != null){
                                    empty++;
                                }
                            }   
  
                            out.writeInt(empty);
                            for (int g = 0; g < heroes[i].skillSlots.length; g++) {
                                if(heroes[i].skillSlots[g] != null){
                                    EquipData k;
                                    k = (EquipData) heroes[i].skillSlots[g];
                                    out.writeInt(g);
                                    out.writeShort(k.itemId);
                                    out.writeBoolean(k.equipped);
                                    out.writeInt(k.amount);
                                }
                            }                               
                   }else{
                       // 10 marks an empty hero slot
                       out.writeInt(10);
                   }
                }

          
        out.writeShort(inventory2.size);
            for (int j = 0; j < inventory2.size; j++) {
                Item item = inventory2.items[j];                               

                out.writeShort(item.itemId);                 
                out.writeByte(item.stackCount);        
            }                        
            
        out.writeShort(cellStates.length);
        for(int g = 0; g < cellStates.length; g++){              
           Settings temp = cellStates[g];
           
           out.writeBoolean(temp.enabled);
           out.writeBoolean(temp.visible);
           
           out.writeByte(temp.level); 
           out.writeInt(temp.score);                    
           out.writeShort(temp.delay);          
        }            
        
        out.writeInt(activeQuestIndex);   
        out.writeBoolean(mapDirty);
    
        out.writeShort(animTable.length);        
        for(int p = 0; p < animTable.length; p++){
            out.writeShort(animTable[p]);
        }
            
        for(int a = 0; a < unlockedFlags.length; a++){
            for(int x = 0; x < unlockedFlags[0].length; x++){
                out.writeBoolean(unlockedFlags[a][x]);                
            }
        }     
        
        for(int a = 0; a < seenFlags.length; a++){
            for(int x = 0; x < seenFlags[0].length; x++){
                out.writeBoolean(seenFlags[a][x]);                
            }
        }            
            
        byte buf[] = baos.toByteArray();
        if (store.getNumRecords() > 0) {            
            if (store.getNextRecordID() == 1) {
                store.setRecord(1, buf, 0, buf.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, buf, 0, buf.length);
            }
        } else {
            store.addRecord(buf, 0, buf.length);
        }       
        store.closeRecordStore();
        out.close();
        
    } catch (Exception e) {
        logMessage("save");
    }
}
    private static void loadGame(){
            DataInputStream in = null;
        try {
            RecordStore store = RecordStore.openRecordStore("DSFXL", false );
            
            byte buf[] = null;            
            
            if (store.getNextRecordID() == 1){
               buf = store.getRecord(1);
            }else{
               buf = store.getRecord(store.getNextRecordID() - 1);       
            }

            ByteArrayInputStream baos = new ByteArrayInputStream(buf);
            in = new DataInputStream(baos);
            
            currentMapId = in.readInt();         
            selectedIndex = in.readInt();
            frameCounter = in.readInt();                    
            gold = in.readInt();
            cultivationPoints = in.readInt();     
            
            int pSize = in.readInt();    
            int spawnSpot[] = new int[pSize];

            for(int g = 0; g < heroes.length; g++){
                heroes[g] = null;            
            }  
            
            party.removeAllElements();                        
            itemList.removeAllElements();
           
                int length = in.readInt();
   
                EquipData equip;        
                        
                for (int i = 0; i < length; i++) {
                    equip = new EquipData();

                    equip.itemId = in.readShort();
                    equip.equipped = in.readBoolean();
                    equip.amount = in.readInt();
                    itemList.addElement(equip);
                }   
                
                   for (int i = 0; i < spawnSpot.length; i++) {
                    spawnSpot[i] = in.readInt();  
                    
                    initUnitStats(spawnSpot[i]);                              
                }     
                 
                 for (int i = 0; i < heroes.length; i++) {
                     int restore = in.readInt();

                     // 10 marks an empty hero slot
                     if(restore != 10){
                         if(heroes[restore] != null){
                            heroes[restore].id = in.readInt();
                            heroes[restore].hp = in.readInt();
                            heroes[restore].mp = in.readInt();

                            heroes[restore].attack = in.readInt();
                            heroes[restore].defense = in.readInt();
                            heroes[restore].speed = in.readInt();

                            heroes[restore].magic = in.readInt();
                            heroes[restore].wisdom = in.readInt();
                            heroes[restore].level = in.readInt();

                            heroes[restore].exp = in.readInt();  
                            heroes[restore].skillPoints = in.readInt();
                            heroes[restore].tier = in.readInt(); 
                            heroes[restore].rank = in.readInt();   
                            heroes[restore].stars = in.readInt();  

                            for (int s = 0; s < heroes[restore].slots.length; s++) {
                                heroes[restore].slots[s] = in.readInt();
                            }

                            int length2 = in.readInt();
                            EquipData e;      
                            for (int g = 0; g < length2; g++) {
                                e = new EquipData();

                                e.itemId = in.readShort();
                                e.equipped = in.readBoolean();
                                e.amount = in.readInt();
                                heroes[restore].equipment.addElement(e);
                            }                    
                                
                            int length3 = in.readInt();
                            EquipData k;  
                            for (int h = 0; h < length3; h++) { 
                                int slotId = in.readInt();
                                
                                k = new EquipData();
                                
                                k.itemId = in.readShort();
                                k.equipped = in.readBoolean();                                 
                                k.amount = in.readInt();                                   
                                    
                                heroes[restore].skillSlots[slotId] = k;  
                            }  
                            
                            refreshUnitDerived(restore, false);
                      }else{
                            heroes[restore] = new Combatant();

                              heroes[restore].id = in.readInt();
                              heroes[restore].hp = in.readInt();
                              heroes[restore].mp = in.readInt();

                              heroes[restore].attack = in.readInt();
                              heroes[restore].defense = in.readInt();
                              heroes[restore].speed = in.readInt();

                              heroes[restore].magic = in.readInt();
                              heroes[restore].wisdom = in.readInt();
                              heroes[restore].level = in.readInt();

                              heroes[restore].exp = in.readInt();
                              heroes[restore].skillPoints = in.readInt();
                              heroes[restore].tier = in.readInt();  
                              heroes[restore].rank = in.readInt();
                              heroes[restore].stars = in.readInt();  
                              

                                for (int s = 0; s < heroes[restore].slots.length; s++) {
                                    heroes[restore].slots[s] = in.readInt();
                                }          


                                int length2 = in.readInt();
                                EquipData e;                          

                                for (int g = 0; g < length2; g++) {
                                    e = new EquipData();

                                    e.itemId = in.readShort();
                                    e.equipped = in.readBoolean();
                                    e.amount = in.readInt();

                                    heroes[restore].equipment.addElement(e);
                                }                     

                                int length3 = in.readInt();
                                EquipData k;  
                                for (int h = 0; h < length3; h++) { 
                                    int slotId = in.readInt();
                                    k = new EquipData();

                                    k.itemId = in.readShort();
                                    k.equipped = in.readBoolean();                                 
                                    k.amount = in.readInt();                                   

                                    heroes[restore].skillSlots[slotId] = k;                                     
                                }  
                                
                                refreshUnitDerived(restore, false);
                        } 
                    }
                }                        
                  
                for(int a = 0; a < spawnSpot.length; a++){
                    party.addElement(heroes[spawnSpot[a]]);
                }
                  
                for(int c = 0; c < party.size(); c++){
                    int currentId = ((Combatant) party.elementAt(c)).id;
                    
                    for (int h = 0; h < heroes[currentId].skillSlots.length; h++) { 
                        if(heroes[currentId].skillSlots[h] != null){
                            replaceSkill(c, heroes[currentId].skillSlots[h], null);
                        }
                    }                     
            }
                  
            inventory2.clear();
            inventory2 = new Inventory();
            
            short size = in.readShort();             
            
            for (int i = 0; i < size; i++) {
                short id = in.readShort();
                byte amount = in.readByte();

                for (int j = 0; j < amount; j++) {
                    inventory2.addById(id);
                    inventory2.findById(id).stackCount = amount;
                }   
            }                     
            
            short arrLength = in.readShort();
            for(int g = 0; g < arrLength; g++){

                Settings cellClear = cellStates[g];           
                cellClear.enabled = in.readBoolean();
                cellClear.visible = in.readBoolean();
           
                cellClear.level = in.readByte();      
                cellClear.score = in.readInt();
                
                cellClear.delay = in.readShort();
            }      
            
            activeQuestIndex = in.readInt(); 
            mapDirty = in.readBoolean();
            
            arrLength = in.readShort();
            for(int z = 0; z < arrLength; z++){
                animTable[z] = in.readShort();              
            }             

            for(int a = 0; a < unlockedFlags.length; a++){
                for(int x = 0; x < unlockedFlags[0].length; x++){
                     unlockedFlags[a][x] = in.readBoolean();
                }
            }                   
            
            for(int a = 0; a < seenFlags.length; a++){
                for(int x = 0; x < seenFlags[0].length; x++){
                     seenFlags[a][x] = in.readBoolean();
                }
            }                   
            
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
           
            logMessage("load");
        }finally {
            if (in != null) {
                try{
                    in.close();
                }catch (IOException ex) {}
            }
        }        
    }
    
    private static void deleteSave(){
        try{
            RecordStore store = RecordStore.openRecordStore("DSFXL", false );                                       

            if (store.getNumRecords() > 0){
                if(store.getNextRecordID() == 1){
                   store.deleteRecord(1); 
                }else{
                   store.deleteRecord(store.getNextRecordID() - 1);
                }
                store.closeRecordStore();        
            }
        }catch (Exception e){}
    }    
    
    private static void resetFlagTable(){
        animTable[0] = 1;
        animTable[1] = 1;
        animTable[2] = 0;
        
        animTable[99] = 0;
        
        for(int g = 3; g < animTable.length; g++){
            animTable[g] = 0;
        }
    }    
    
    private void runCommand(byte command) {
        switch (command) {
            case 1:
                getImage(35);
                getImage(49);
                getImage(15);                
                break;
            case 3:
                restartFrame();
                break;
            case 4:
                initMenu();
                break;
            case 5:
                showScrollText(readLines("/help.txt")[1], false, false, null);
                break;
            case 6:
                showScrollText(readLines("/help.txt")[0], false, false, null);
                break;
            case 10:
                refresh();
                break;
            case 13: 
               stopSound(cursorX3, false);
               
               getImage(46);
               
                pendingMessages.removeAllElements();
                int particleCount = randomInRange(0, 6, 10);

                for (int i = 0; i < particleCount; i++) {
                    Hotspot particle = new Hotspot();
                    particle.x = randomInRange(0, 0, 235);
                    particle.y = randomInRange(0, 320, 350);

                    particle.width = randomInRange(0, 4, 7);
                    particle.height = randomInRange(0, 0, 3);

                    pendingMessages.addElement(particle);
                }                       
                break;                
            case 14:
                break;
            case 23:
                break;
            case 25:                   
                  menuIndex2 = 0;
                break;                  
            case 28:
                startBattle();
                break;
            case 99:
                super.repaint();
                super.serviceRepaints();
                initResources();
                break;
            case 100:
                resetFrame();
                break;
            default:
                break;
        }
    }    

    private void onStateChanged(int state) {
        switch (state) {
            case 1: 
                clearImage(35);
                clearImage(49);
                clearImage(15);                
                break;
            case 4:
                disposeMenu();
                break;
            case 5:
            case 6:
                clearScrollText();
                break;
            case 10:
                resetGameState();
                break;
            case 13: 
                clearImage(46);
                clearImage(25);
                clearImage(26);
                clearImage(27);                              
                break;
            case 25:
                resetGameState();
                break;
            case 28:
                if (dialog2 != null) {
                    dialog2.releaseResources();
                    dialog2 = null;
                }

                if (Actor.pool[0] != null) {
                    setCameraFocus(Actor.pool[0], true);
                }                 
                
                break;
            default:
                break;
        }
        System.gc();
    }

    private void resetFrame() {
        frameCounter2 = 0;
    }

    private void restartFrame() {
        frameCounter2 = 0;
        playSound(0, -1);
    }
    
    private void drawTopBar(Graphics graphics) {
        fillScreen(graphics, 0);        
          
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        
        frameCounter2++;      
    }    

    private void initMenu() {
        if (inventory2 != null) {
            inventory2.clear();
        }

        frameCounter2 = 0;
        menuStep = 0;

        bounceOffsetB = 0;
        bounceOffsetA = 0;

        mapY = 0;

        scene = new RippleEffect();
        scene.load(getImage(2));

        getImage(7);
        getImage(8);
        getImage(9);
        getImage(10);
        getImage(1);  

        playSound(0, -1);
    }

    private void disposeMenu() {
        clearImage(7);
        clearImage(8);
        clearImage(9);
        clearImage(10);
        clearImage(1);
        clearImage(2);
        clearImage(3);
        clearImage(4);
        clearImage(5);
        
        scene = null;
        clearAnimations();
    }     
    
    private void drawMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        mapY++;

        bounceOffsetA = mapY % 3;
        bounceOffsetB = mapY % 3;

        if (mapY > 100) {
            mapY = 0;
        }

        graphics.drawImage(getImage(1), 0, 0, 0);

        scene.render(graphics);
        scene.update();

        graphics.drawImage(getImage(3), 0, 320 - getImage(3).getHeight(), 0); 

        if (menuStep >= 1 && menuStep < 154) {
            menuStep += 25;
        }

        graphics.drawImage(getImage(7), 27 - menuStep, 275, 0); 
        graphics.drawImage(getImage(8), 60, 260, 0); 
        graphics.drawImage(getImage(4), (240 - getImage(4).getWidth()) / 2, 35, 0);

        drawFrame(graphics, listCount, getImage(10), 83, 284, 0, 0, 74, 15); 
        drawFrame(graphics, 0, getImage(9), 108, 267 - bounceOffsetA, 0, 0, 23, 7);
        drawFrame(graphics, 0, getImage(9), 108, 310 + bounceOffsetB, 1, 0, 23, 7);          

        graphics.drawImage(getImage(5), 200, 291, 0); 

        if (menuStep >= 154 && menuStep - 154 < 240) {
            if (menuStep - 154 < 30) {
                menuStep += 10;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 40, 2);
            } else if (menuStep - 154 < 170) {
                menuStep += 130;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 170, 2);
            } else {
                menuStep += 70;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 240, 2);
            }
        }

        if (menuStep - 154 >= 240 && menuStep - 154 - 240 <= 160) {
            if (menuStep - 154 - 240 < 30) {
                menuStep += 30;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 130, 240, 30);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 30);
            } else if (menuStep - 154 - 240 < 120) {
                menuStep += 90;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 40, 240, 120);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 120);
            } else {
                menuStep += 40;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 160);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 160);
            }
        }
    }    
  
    private void handleInput2() {
        if (menuStep == 0) {
            if (isKeyPressed(260)) {
                listCount--;

                if (listCount < 0) {
                    listCount = labelCount - 1;
                }
            } else if (isKeyPressed(2056)) {
                listCount = (listCount + 1) % labelCount;                
            } else if (isKeyPressed(176)) {
                menuStep = 1;
            } else if (isKeyPressed(64)) {
                setMenuMode(0);
            }
        } else if (menuStep - 154 - 240 > 160) {
            // the opening animation has finished: act on the chosen entry
            switch (listCount) {

                case 0:
                    musicEnabled = true;
                    dirty = true;
                    layoutPending = true;

                    if (hasSaveRecord()) {
                            confirmOverwrite = true;
                    } else {
                        enterState((byte) 10, 7);                                                    
                    }
                    break;
                case 1:
                    if (hasSaveRecord()) {                        
                        soundEnabled = true;
                        musicEnabled = false;                        
                    }else{
                        musicEnabled = true;
                    }
                    
                    layoutPending = true;
                    dirty = true;
                    enterState((byte) 10, 7);
                    break;  
                case 2:
                    enterState((byte) 7, 4);
                    break;
                case 3:
                    enterState((byte) 6, 4);
                    break;
                case 4:
                    enterState((byte) 5, 4);
                    break;
                case 5:
                    Thread temp = new Thread() {
                        public final void run() {
                            try {
                                if(((MIDlet) game).platformRequest(ExternalLink.getUrl())){
                                    ((MIDlet) game).notifyDestroyed();                                                
                                } 
                            } catch (Exception objA) {}
                        }                   
                    };
                    temp.start();                     
                    break;
                case 6:
                    setMenuMode(1);
                    break;                    
            }

            menuStep = 0;

            bounceOffsetB = 0;
            bounceOffsetA = 0;

            mapY = 0;
        }
    }     
    
}
