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

// Main game canvas: shop menu screen, purchase dialogs, persistence of the purchase
// flags and the download links shown in the purchase dialog.
public final class GameEngine extends Canvas implements Runnable
{
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;

    public static final int screenWidth;

    public Main game;

    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public boolean dirty;
    public static Room dialog2;
    public static Unit[] sprites;
    public static Sprite[] heroes;
    public static Vector party;
    public Vector pendingMessages = new Vector();
    public static int gold;
    public static int cultivationPoints;
    public static Image background;
    public static Graphics backGfx;
    public static int cursorY2;
    public static int keyRepeat;
    public static String currentSave;
    public static short baseSpeed;
    public int animFrame;
	public static int animY;
	public static byte rowIndex;
    public Unit dialogItem;
    public int focusRow;
	public boolean crafting;
	public static final short[] animTable;
    private byte lastKey2;
    public static int cursorX3;
    public static int cursorY4;
	public static final String[] menuLabels;
	public static final String[] quickTabNames;
	public static int menuIndex3;

    public static int[] flags;

    public static final String[] buyLabels;

    // 对话框
    public Dialog dialog;
    private Image[] hudIcons;
    private String[] descriptions;
    private String[] hintLabels;
    private String[] fallbackLabels;
    private int hintIndex;

    public static final String[] defaultLabels;

    public static final int[] gameIds;

    private static Image invertColors(Image source)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = getPixels(source);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int index = y * width + x;

                // Opaque white is made fully transparent before the colour is inverted, so it ends
                // up as 0x00000000 rather than opaque black. All other pixels keep their alpha.
                if (pixels[index] == 0xFFFFFFFF)
                {
                    pixels[index] = 0x00FFFFFF;
                }
                int pixel = pixels[index];
                // The mask-and-shift keeps only the top byte: the right shift sign-extends, but
                // the left shift by 24 drops those bits again, so alpha stays in place. For
                // example, 0xFF102030 becomes 0xFFEFDFCF.
                int alpha = (pixel & 0xFF000000) >> 24 << 24;
                int r = (pixel & 0x00FF0000) >> 16;
                int g = (pixel & 0x0000FF00) >> 8;
                int b = pixel & 0x000000FF;
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
                pixels[index] = alpha | r << 16 | g << 8 | b;
            }
        }
        return createImageFromRgb(pixels, width, height);
    }

	// True when first's value * amount does not exceed second's for the listed kind pairs,
	// always true when second is of kind 116, otherwise true only when strictly less.
	private static boolean compareItems(Unit first, Unit second) {
		boolean result = false;

		if(second.kind == 4
				&& (first.kind == 5
				|| first.kind == 6
				|| first.kind == 7)
		) {
			if(first.value * first.amount == second.value * second.amount) {
				result = true;
			} else if(first.value * first.amount < second.value * second.amount) {
				result = true;
			}
		} else if(second.kind == 5
				&& (first.kind == 6
				|| first.kind == 7)
		) {
			if(first.value * first.amount == second.value * second.amount) {
				result = true;
			} else if(first.value * first.amount < second.value * second.amount) {
				result = true;
			}
		} else if(second.kind == 6
				&& (first.kind == 7)
		) {
			if(first.value * first.amount == second.value * second.amount) {
				result = true;
			} else if(first.value * first.amount < second.value * second.amount) {
				result = true;
			}
		} else if(second.kind == 116) {
			result = true;
		} else if(first.value * first.amount < second.value * second.amount) {
			result = true;
		}

		return result;
    }

    private void openShopMenu()
    {
        menuIndex3 = 0;
        enterState((byte) 33, 4);
    }

    private void refreshPage()
    {
        enterState((byte) 10, 2);
        playSound(cursorX3, cursorY4);
    }

	private static void paintMenu(Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		// Subtraction binds tighter than the shift, so this is (240 - width) >> 1. A 100-pixel
		// label gives x = 70. Both lists use the width of menuLabels[0], so the quick tabs share
		// that left edge.
		int x = 240 - graphics.getFont().stringWidth(
				menuLabels[0]) >> 1;
		// Quick tabs start one row lower (y 60) than the main list (y 30). The cursor frame is
		// drawn 30 pixels left of the text and 2 pixels down.
		switch (Navigation.getMode()) {
		case 0:
			for (int index = 0; index < menuLabels.length; index++) {
				graphics.drawString(menuLabels[index],
						x, 30 + index * 30, 20);
			}

			drawFrame(graphics,
					0,
					getImage(48), x - 30, 30 + menuIndex3 * 30 + 2, 0, 20, 21, 21);

			break;
		case 1:
			for (int index = 0; index < quickTabNames.length; index++) {
				graphics.drawString(quickTabNames[index],
						x, 30 * 2 + index * 30, 20);
			}

			drawFrame(graphics,
					0,
					getImage(48), x - 30, 30 * 2 + menuIndex3 * 30 + 2, 0, 20, 21, 21);

			break;
		}

		drawIconThree(graphics, 0, 320);
		drawIconFour(graphics, 240, 320);
	}

	/**
	 * The cursor wraps at both ends within the length of the list shown in the current mode.
	 */
	private void handleInput() {
		if (isKeyPressed(260)) {
			if (--menuIndex3 < 0) {
				switch (Navigation.getMode()) {
				case 0:
					menuIndex3 = menuLabels.length - 1;
					break;
				case 1:
					menuIndex3 = quickTabNames.length - 1;
				}
			}
		} else if (isKeyPressed(2056)) {
			++menuIndex3;
			switch (Navigation.getMode()) {
			case 0:
				if (menuIndex3 > menuLabels.length - 1) {
					menuIndex3 = 0;
				}
				break;
			case 1:
				if (menuIndex3 > quickTabNames.length - 1) {
					menuIndex3 = 0;
				}
			}
		} else if (isKeyPressed(176)) {
			clearInput();
			switch (Navigation.getMode()) {
			case 0:
				switch (menuIndex3) {
				case 0:
					if (this.dialog.prepare(6, buyLabels[0], 1, 0, true,
							true, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				// This row opens its dialog only while canBuyUpgrade holds. Otherwise it queues a
				// message instead.
				case 1:
					if (canBuyUpgrade()) {
						if (this.dialog.prepare(5, buyLabels[1], 1, 0,
								false, false, 15)) {
							keyReleased(0);
							this.dialog.show(this.dialog);
						}
					} else {
						addMessage("\u5df2\u8fbe\u5230\u8d2d\u4e70\u7b49\u7ea7\u4e0a\u9650"); //已达到购买等级上限
					}
					break;
				case 2:
					if (this.dialog.prepare(3, buyLabels[2], 1, 0,
							false, false, 6)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 3:
					if (this.dialog.prepare(4, buyLabels[3], 1, 0,
							false, false, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 4:
					if (this.dialog.prepare(2, buyLabels[4], 1, 0,
							true, true, 3)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				}
				break;
			case 1:
				// Quick-tab rows 0, 1 and 2 open the same dialogs as main-menu rows 0, 2 and 4.
				// Change both switches together.
				switch (menuIndex3) {
				case 0:
					if (this.dialog.prepare(6, buyLabels[0], 1, 0, true,
							true, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 1:
					if (this.dialog.prepare(3, buyLabels[2], 1, 0,
							false, false, 6)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 2:
					if (dialog.prepare(2, buyLabels[4], 1, 0,
							true, true, 3)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
				}
			}
		} else {
			if (isKeyPressed(64)) {
				refreshPage();
				clearInput();
			}
		}
	}

    /**
     * Every option ends in saveSettings, so a flag set here persists even when the option changes
     * nothing else. Option 1 adds 10 levels per party hero and is not limited by canBuyUpgrade.
     */
    private void applyOption(int option)
    {
        switch (option)
        {
          case 0:
              flags[0] = 1;
            break;

          case 1:
              flags[1] = 1;

              for (int i = 0; i < party.size(); i++) {
                  heroes[((Sprite) party.elementAt(i)).heroIndex].level += 10;
                  levelUpUnit(((Sprite) party.elementAt(i)).heroIndex, 10, false);
              }
              addGold(2000, false);
            break;

          case 2:
              flags[2] = 1;
              addGold(10000, false);
            break;

          case 3:
              flags[3] = 1;
              addSkillPoints(10000, false);
            break;

          case 4:
              flags[4] = 1;
            break;

          // Option 5 also saves the game and closes the dialog before the flags are written.
          case 5:
              flags[5] = 1;
              animTable[110] = animTable[1];
            saveGame();
            closeDialog();
            break;

        case 6:
                // Each purchase adds 3 levels, and the gate only stops heroes above 89. A hero at
                // level 89 can still reach 92, and is blocked after that. Unlike the other
                // options, this one sets no flag, so it can be bought repeatedly.
                if (canBuyUpgrade()) {
                    for (int i = 0; i < party.size(); i++) {
                        heroes[((Sprite) party.elementAt(i)).heroIndex].level += 3;
                        levelUpUnit(((Sprite) party.elementAt(i)).heroIndex,
                                3, false);
                        if (dialog2.members[i].status > 0) {
                            dialog2.getMember(i).setStatus(0, true);
                        }
                    }
                }
                dialog2.refresh();
                break;
        }

        saveSettings();
    }

    public final void onDialogClosed(Dialog closed)
    {
        int buttonId = closed.selectedButton;

        // For dialog types 3 and 5, buttons 1 to 7 map to options 5, 4, 2, 3, 1, 0 and 6, in that
        // order. The mapping is not sequential, so keep it in step with the buttons in the dialog.
        switch (closed.type)
        {
            case 3:
            case 5:
                switch (buttonId)
                {
                    case 1:
                        clearInput();
                        applyOption(5);
                        break;

                    case 2:
                        clearInput();
                        applyOption(4);
                        break;

                    case 3:
                        clearInput();
                        applyOption(2);
                        break;

                    case 4:
                        clearInput();
                        applyOption(3);
                        break;

                    case 5:
                        clearInput();
                        applyOption(1);
                        break;

                    case 6:
                        clearInput();
                        applyOption(0);
                        break;

                    case 7:
                        clearInput();
                        applyOption( 6);
                        break;
                }

                break;

            case 4:
                switch (buttonId)
                {
                    case 1:
                        closeDialog();
                        animTable[110] = animTable[2];

                        if (animTable[111] == animTable[1])
                        {
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Buttons 2 to 6 return to a state only when lastKey2 is 33, the state
                        // openShopMenu enters. In every other case they do nothing here.
                        if (lastKey2 == 33)
                        {
                            enterState(lastKey2, 2);

                        }
                        break;

                    case 7:
                        dialog2.mode = 13;
                        break;
                }
                break;
        }

        playSound(cursorX3, cursorY4);
    }

    /**
     * The type-3 purchase dialog reopens only after flags[5] has been set by option 5.
     */
    private void checkTutorialPurchase()
    {
        if (flags[5] == 1 && dialog.prepare(3, buyLabels[2], 1, 0, false, false, 6))
        {
            keyReleased(0);
            dialog.show(dialog);
        }
    }

	/**
	 * Returns false as soon as any party hero is above level 89. An empty party returns true.
	 */
	private static boolean canBuyUpgrade() {
		for (int index = 0; index < party.size(); index++) {
			if (heroes[((Sprite) party.elementAt(index)).heroIndex].level > 89) {
				return false;
			}
		}

		return true;
	}

    /**
     * The record holds flags.length big-endian ints of 4 bytes each. Record id 1 is the first
     * record added to a new store, so later saves overwrite it in place. Exceptions are swallowed,
     * so a failed save leaves the previous record unchanged.
     */
    private static void saveSettings()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("DSFXL_SMS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < flags.length; i++)
            {
                dos.writeInt(flags[i]);
            }
            byte[] dataBuffer = baos.toByteArray();
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
            }
            else
            {
                recordStore.addRecord(dataBuffer, 0, dataBuffer.length);

            }
            recordStore.closeRecordStore();
            dos.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The store is opened without being created, so on first run this throws and the flags keep
     * their current values. A record shorter than flags.length ints throws part way through,
     * leaving only the earlier flags updated.
     */
    private static void loadSettings()
    {
        RecordStore store = null;
        DataInputStream dataInputStream = null;
        try
        {
            store = RecordStore.openRecordStore("DSFXL_SMS", false);
            byte[] dataBuffer = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
            dataInputStream = new DataInputStream(bais);
            for (int i = 0; i < flags.length; i++)
            {
                flags[i] = dataInputStream.readInt();
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            if (dataInputStream != null)
            {
                try
                {
                    dataInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * hudIcons must be no longer than gameIds, and hintLabels must already hold at least 4 slots.
     * descriptions and hintLabels are filled before showPurchaseDialog because it reads both.
     */
    private void initResources()
    {
        int i;
        for (i = 0; i < hudIcons.length; i++)
        {
            hudIcons[i] = getImage(gameIds[i]);
        }

        descriptions = new String[]
                {
                        "\u4e00\u628a\u7edd\u4e16\u5b9d\u5200\uff0c\u4e24\u4ee3\u4eba\u4ee5\u547d\u76f8\u640f\uff0c\u4e09\u5927\u4e0a\u53e4\u795e\u5668\uff0c\u56db\u540d\u9752\u5e74\u7537\u5973\uff0c\u4e94\u5473\u7231\u6068\u60c5\u4ec7\uff0c\u7ec8\u56e0\u516d\u9053\u8f6e\u56de\u800c\u76f8\u805a\u3002\u94ed\u8bb0\u8fd9\u4efd\u601d\u5ff5\uff0c\u7ec8\u80fd\u5728\u9006\u5883\u4e2d\u627e\u5230\u81ea\u5df1\u4eba\u751f\u7684\u9053\u8def\u3002\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u73b0\u4ee3\u5c11\u5e74\u5c0f\u4e91\u610f\u5916\u95ef\u5165\u4e09\u56fd\u4e71\u4e16\uff0c\u8bef\u6253\u8bef\u649e\u626e\u8d75\u4e91\uff0c\u7aa5\u5c0f\u4e54\uff0c\u4e94\u6b21\u4e09\u756a\uff1b\u5929\u7b97\u5929\u673a\u8650\u5415\u5e03\uff0c\u620f\u8c82\u8749\uff0c\u4e03\u4e0a\u516b\u4e0b\u3002\u540c\u662f\u6df7\u5728\u4e09\u56fd\u6ca6\u843d\u4eba\uff0c\u76f8\u9022\u4f55\u5fc5\u7206\u7b11\u4e0d\u79bb\u624b\uff1f\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u611f\u4eba\u80ba\u8151\u7684\u5267\u60c5\uff0c\u7cbe\u7f8e\u7ec6\u81f4\u7684\u753b\u9762\u5e26\u60a8\u56de\u5230\u5343\u5e74\u524d\u7684\u968b\u5510\u4e71\u4e16\u3002\u6570\u5341\u79cd\u7eda\u4e3d\u7684\u6280\u80fd\uff0c\u548c\u60a8\u719f\u6089\u7684\u5386\u53f2\u540d\u5c06\u4ea4\u7ec7\u6210\u60a8\u719f\u6089\u53c8\u964c\u751f\u7684\u968b\u5510\u6f14\u4e49\uff0c\u7edd\u5bf9\u8ba9\u60a8\u6b32\u7f62\u4e0d\u80fd\uff01\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u5e74\u5ea6\u53cd\u6050\u6218\u4e89\u706b\u7206\u5927\u620f\uff0c\u9876\u7ea7\u6295\u8d44\u5e26\u6765\u9707\u64bc\u4eab\u53d7\u3002\u534e\u4e3d\u7684\u6218\u573a\u4e0a\uff0c\u5f3a\u5927\u7684\u5173\u5e95\u7b49\u5f85\u60a8\u7684\u6311\u6218\u3002\u5728\u7a81\u7834\u654c\u65b9\u5bc6\u96c6\u70ae\u706b\u4e4b\u540e\uff0c\u60a8\u80fd\u6210\u4e3a\u80dc\u5229\u51ef\u65cb\u7684\u53cd\u6050\u7cbe\u82f1\u4e48\uff1f\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"
                };

        this.hintLabels[0] = buildDownloadUrl(0);
        this.hintLabels[1] = buildDownloadUrl(1);
        this.hintLabels[2] = buildDownloadUrl(2);
        this.hintLabels[3] = buildDownloadUrl(3);
        this.fallbackLabels = defaultLabels;
        showPurchaseDialog(hintIndex);
    }

    /**
     * Entries are nulled but the arrays are kept, so initResources can refill them. Each
     * clearImage call pairs with a getImage call in initResources.
     */
    public final void releaseResources()
    {
        for (int i = 0; i < hudIcons.length; i++)
        {
            hudIcons[i] = null;
        }
        for (int i = 0; i < descriptions.length; i++)
        {
            descriptions[i] = null;
        }
        for (int i = 0; i < hintLabels.length; i++)
        {
            hintLabels[i] = null;
        }
        for (int i = 0; i < gameIds.length; i++)
        {
            clearImage(gameIds[i]);
        }
    }

    /**
     * Options 0 to 3 each select a resource id. Any other value leaves resId empty. If the "Term"
     * property is absent, getAppProperty returns null and StringBuffer appends the text "null".
     * The cast requires game to be a MIDlet.
     */
    private String buildDownloadUrl(int option)
    {
        StringBuffer sb = new StringBuffer();
        String brand = "Motorola";
        
        sb.append("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
         
        switch (option)
        {
            case 0:
                sb.append("MA2009080600007");
                break;
                
            case 1:
                sb.append("MA2009122900026");
                break;
                
            case 2:
                sb.append("MA2009122900025");
                break;
                
            case 3:
                sb.append("MA2010010700020");
                break;
        }

        sb.append("&chargeMethod=S&feeType=F&brand=");
        sb.append(brand);
        sb.append("&series=");
        sb.append(((MIDlet) this.game).getAppProperty("Term"));

        return sb.toString();
    }

    /**
     * Index 0 shows entries 0 to 2, and any other index shows only entry 3. Icons are used when
     * the needed slot is loaded. Otherwise text labels from fallbackLabels are used, so that array
     * needs at least 4 entries.
     */
    private void showPurchaseDialog(int index)
    {
        String[] texts;
        String[] urls;

        if (index == 0)
        {
            texts = new String[]{descriptions[0], descriptions[1], descriptions[2]};
            Constants.setTexts(texts);
            urls = new String[]{hintLabels[0], hintLabels[1], hintLabels[2]};
            Constants.setUrls(urls);
            Image[] icons;
            if (hudIcons != null && hudIcons[0] != null)
            {
                icons = hudIcons;
                Constants.setIcons(icons);
            }
            else
            {
                Constants.setLabels(fallbackLabels);
            }
        }
        else
        {
            texts = new String[]{descriptions[2]};
            Constants.setTexts(texts);
            String[] labels = new String[]{descriptions[3]};
            Constants.setTexts(labels);
            urls = new String[]{hintLabels[3]};
            Constants.setUrls(urls);
            Image[] icons;
            if (hudIcons != null && hudIcons[3] != null)
            {
                icons = new Image[]{hudIcons[3]};
                Constants.setIcons(icons);
            }
            else
            {
                Constants.setLabels(new String[]{fallbackLabels[3]});
            }
        }
        new Constants(Main.instance, this, 240, 320, index, false, false, new PlatformLauncher(this, index));
    }

    /**
     * hintIndex is stored before the state change because showPurchaseDialog later reads it
     * through initResources.
     */
    private void setMenuMode(int mode)
    {
        hintIndex = mode;
        enterState((byte) 99, 5);
        clearInput();
    }

    /**
     * Callers get the live array, not a copy, so writes through it change the links shown in the
     * dialog.
     */
    public static String[] getLabels(GameEngine engine)
    {
        return engine.hintLabels;
    }

}
