/*
 * Implements one screen class whose role is fixed by the constructor's type argument. The host
 * role (type 1) registers itself as Body.gameApp.screen, checks and loads the record-store saves
 * over several update stages, and turns numeric commands into new GameScene instances. The
 * text-field role (type 0) does multi-tap text entry with a blinking caret. The track-overlay role
 * (type 8) projects 16.16 scene positions onto the screen and draws its sprites with a perspective
 * skew. The dialog and panel roles (types 9 to 12) choose animations and labels from the match
 * result. Other instances reach the host through Body.gameApp.screen, and most fields hold
 * different data in each role.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most methods branch on state, so any change to one role has to keep the other roles' branches
 * apart; a field's meaning depends on the role that wrote it.
 */
public final class GameScreen extends ArrayRecord {
	/**
	 * Depends on the role: on the host it gates sendCommand and is cleared while saveGame flushes;
	 * on the text field it limits entry to digits; on the overlay it makes getState return
	 * pendingState instead of mode.
	 */
	public boolean busy;
	public short[][] labelShapes;
	/**
	 * On the text field this counts milliseconds until the caret blink flips (reset to 800). On
	 * the host it holds the slot currently pressed through selectSlot, with 0 meaning none.
	 */
	public int timer;
	public ArrayRecord record;
	public Label extraLabel;
	public PathRecord mainPath;
	public Body cursorBody;
	public Animator activeDialog;
	public GameScreen overlay;
	public Label statusLabel;
	public short[][] tileShapes;
	public Glyph glyph;
	/**
	 * Scratch value whose meaning follows the role: the multi-tap table index being cycled, a
	 * 16.16 lateral amount for perspectiveOffset (32768 centres it), a playback time in state 10,
	 * a queued command id that handleCommand uses in place of its argument, or a choice in state
	 * 12.
	 */
	public int pos;
	public boolean uppercase;
	public Body[] bodies;
	public Body body;
	public SceneNode samplePosition;
	public Label[] labels;
	public ArrayRecord hudPanel;
	public Body extraBody;
	public Label counter;
	/**
	 * Role selector copied from the constructor argument and never reassigned in this class.
	 */
	public byte state;
	/**
	 * Upper bound on the typed text length; typeKey ignores keys once the history holds this many
	 * bytes.
	 */
	public short maxHistory;
	/**
	 * Target mode kept while busy is set, because getState reports it instead of mode.
	 */
	public byte pendingState;
	public boolean skipIntro;
	public Animator[] animators;
	public Body mainBody;
	public ArrayRecord overheadPanel;
	public int levelIndex;
	public Label label;
	public Label[] tiles;
	/**
	 * On the text field this is the caret index into history. On the host it is the loading stage
	 * run by update; 4 matches no stage, so loading stops there.
	 */
	public int historyIndex;
	public Animator menuAnim;
	public boolean flag;
	public PathRecord[] paths;
	public Label valueLabel;
	public Label keyLabel;
	public Body playBody;
	public Node currentScene;
	public boolean locked;
	public byte mode;
	public Label[] dots;
	public byte[][] rawData;
	public GameScreen secondary;
	public short[][] toggleShapes;
	public Label[] markers;
	/**
	 * On the host this is a 27-entry table of slot-to-code remaps filled by initBoard. On the
	 * overlay it is the saved x,y origin of record, which release writes back.
	 */
	public short[] overrides;
	public short[][] markerShapes;
	public Label[] toggles;
	public SceneNode sampleRotation;
	public SceneNode dataScene;
	public boolean pending;
	public ByteArrayRecord pageKeys;
	public boolean hidden;
	/**
	 * Remaining milliseconds of the multi-tap window. A value above 0 means the last character can
	 * still be cycled; cancelTimer sets -1 when it closes the window early.
	 */
	public int idleDuration;
	/**
	 * On the text field, entries 7 to 19 give where each key's characters start in pageKeys. On
	 * the overlay it is a 55-entry projection table of 11 rows of five ints (a y, then four x
	 * values) read by computePos.
	 */
	public int[] levelIntervals;
	public Animator animB;
	public Glyph icon;
	public Animator animC;
	public Label[] icons;
	public Body records;
	public Body saveBody;
	public ByteArrayRecord history;
	public boolean active;
	public Animator sounds;
	public Node[] nodes;
	public ArrayRecord nextPanel;
	public GameScene gameScene;
	public ArrayRecord panel;

	public final void saveGame() {
		// Only the host owns saveBody; calls on any other role do nothing.
		if (state != 1) {
			return;
		}
		// While busy is false, sendCommand drops commands, so no event can start during the flush.
		busy = false;
		saveBody.setPending(true);
		// Records are written only when something changed; the pending flag is cleared only after
		// a real flush.
		if (saveBody.changed) {
			saveBody.flush();
			saveBody.setPending(false);
		}
		busy = true;
	}

	public final void update(int time, int delta) {
		switch (state) {
		case 0:
			// Text-field role: the caret blinks only while the field is active.
			if (active) {
				timer -= delta;
				if (timer <= 0) {
					boolean visible;
					// The caret flips visibility: hidden becomes shown and shown becomes hidden,
					// and the timer restarts at 800 ms.
					if (currentScene != null && !currentScene.visible) {
						visible = true;
					} else {
						visible = false;
					}
					if (currentScene != null) {
						timer = 800;
						currentScene.setVisible(visible);
					}
				}
				// When the multi-tap window runs out, the caret advances by one, which commits the
				// character being cycled.
				if (idleDuration > 0) {
					idleDuration -= delta;
					if (idleDuration <= 0) {
						moveCaret(1);
					}
				}
			}
			return;
		case 1:
			// loading stages: 0 waits for resources, 1 checks and loads the saves, 2 resets them, 3 reloads a level
			switch (historyIndex) {
			case 0:
				// Stage 0 polls every frame until the loading scene slot is loaded, then branches:
				// skipIntro goes to a level reload, pending to the save check, and anything else
				// to a reset.
				if (showLoading(true, true)) {
					if (skipIntro) {
						skipIntro = false;
						historyIndex = 3;
						return;
					}
					if (pending) {
						historyIndex = 1;
						return;
					}
					historyIndex = 2;
					return;
				}
				break;
			case 1: {
				// state is 1 in this branch, so initSaveData is the call that runs; it creates
				// playBody, records and sounds, which the reads below fill.
				if (state != 0) {
					initSaveData();
				} else {
					loadKeyTable();
				}
				Body saves = this.saveBody;
				int allPresent = 1;
				// The missing flags are cleared first so that flags left over from an earlier run
				// cannot force a repair.
				for (int group = 0; group < saves.missing.length; group++) {
					for (int slot = 0; slot < saves.missing[group].length; slot++) {
						saves.missing[group][slot] = false;
					}
				}
				for (int group = 0; group < 1; group++) {
					for (int slot = 0; slot < 2; slot++) {
						ByteArrayRecord name = saves.slotName(slot, (byte) group);
						int exists;
						try {
							// Opening without create throws RecordStoreException when the store
							// does not exist, so a missing save is found without creating an empty
							// one.
							RecordStore.openRecordStore(Body.storeName(name), false).closeRecordStore();
							exists = 1;
						} catch (RecordStoreException ignored) {
							exists = 0;
						}
						if (exists == 0) {
							allPresent = 0;
							saves.missing[group][slot] = true;
						}
					}
				}
				// Every save store exists, so each readable one is opened. Only slot 0's header is
				// checked against the expected short and int pair; a store that cannot be read is
				// marked missing.
				if (allPresent != 0) {
					Body checked = this.saveBody;
					int versionOk = 1;
					for (int group = 0; group < 1; group++) {
						for (int slot = 0; slot < 2; slot++) {
							if (!checked.missing[group][slot]) {
								Body reader = new Body(checked.slotName(slot, (byte) group), (byte) 0, 23);
								if (reader.valid) {
									if (slot == 0) {
										short magic = reader.readShort();
										int stamp = reader.readInt();
										if (79 != magic || 3145589 != stamp) {
											versionOk = 0;
										}
									}
								} else {
									checked.missing[group][slot] = true;
								}
								reader.close();
							}
						}
					}
					int anyMissing = 0;
					for (int group = 0; group < 1; group++) {
						for (int slot = 0; slot < 2; slot++) {
							if (checked.missing[group][slot]) {
								anyMissing = 1;
							}
						}
					}
					// A header that does not match resets every save, which takes priority over
					// repairing single missing slots.
					if (versionOk == 0) {
						checked.resetAll();
					} else if (anyMissing != 0) {
						checked.repair();
					}
				} else {
					this.saveBody.repair();
				}
				Body profileSaves = this.saveBody;
				GameScreen host = Body.gameApp.screen;
				// The profile is read from slot 1 in a fixed byte order. Each field has to stay in
				// the same position as the code that writes it, or every later field shifts.
				Body reader = new Body(profileSaves.slotName(1, profileSaves.slotIndex[1]), (byte) 0, 23);
				reader.seek(reader.position() + 0);
				Body profile = host.cursorBody;
				Body player = Body.gameApp.screen.playBody;
				profile.version = reader.readShort();
				profile.unlocked = reader.readByte() == 1;
				profile.changed = reader.readByte() == 1;
				profile.seed = reader.readByte();
				profile.mode = reader.readByte();
				profile.option = reader.readByte();
				profile.style = reader.readByte();
				profile.variant = reader.readByte();
				profile.accent = reader.readByte();
				for (int i = 0; i < 2; i++) {
					profile.primary[i] = reader.readByte();
					profile.secondary[i] = reader.readByte();
					profile.tertiary[i] = reader.readByte();
				}
				profile.gameType = reader.readByte();
				profile.turn = reader.readByte();
				for (int i = 0; i < 2; i++) {
					profile.outfits[i] = reader.readByte();
					profile.values[i] = reader.readByte();
					profile.shades[i] = reader.readByte();
				}
				profile.limit = (short) reader.readByte();
				// Part of the profile is copied into the live player body under different field
				// names. For example, the profile's gameType becomes player.turn, and its outfits
				// become player.values.
				player.turn = profile.gameType;
				player.limit = profile.turn;
				for (int i = 0; i < 2; i++) {
					player.values[i] = profile.outfits[i];
					player.primary[i] = profile.values[i];
					player.shades[i] = profile.shades[i];
				}
				player.mode = profile.limit;
				profile.start = reader.readByte();
				profile.stats.load(reader);
				profile.choice = reader.readByte();
				profile.valid = reader.readByte() == 1;
				// With a profile turn of 0, the player's first entries come from start and choice
				// instead, and the shade is 0 when the profile is valid and 1 when it is not.
				if (profile.turn == 0) {
					player.values[0] = profile.start;
					player.primary[0] = profile.choice;
					int shade;
					if (profile.valid) {
						shade = 0;
					} else {
						shade = 1;
					}
					player.shades[0] = shade;
				}
				ByteArrayRecord name = profile.name;
				// The name is stored as an int length followed by a byte array, and it is cut to
				// that length.
				int length = reader.readInt();
				name.setData(new ByteArrayRecord(reader.readBytes()).substring(0, length));
				reader.close();
				Body matchSaves = this.saveBody;
				Body matchReader = new Body(matchSaves.slotName(0, matchSaves.slotIndex[0]), (byte) 0, 23);
				// Skips the 6 bytes of slot 0's header: the 2-byte magic short and the 4-byte
				// stamp int checked above.
				matchReader.seek(matchReader.position() + 6);
				GameScreen matchHost = Body.gameApp.screen;
				matchHost.playBody.load(matchReader);
				matchHost.records.load(matchReader);
				matchReader.close();
				// Once both slots are read, command 68 opens the next scene; stage 4 matches no
				// case, so the loader stays idle.
				handleCommand(68);
				stopUpdates();
				historyIndex = 4;
				return;
			}
			case 2:
				// Stage 2 starts from blank saves, silences sounds and opens the same scene as a
				// successful load.
				this.saveBody.resetAll();
				sounds.clear();
				stopUpdates();
				historyIndex = 4;
				handleCommand(68);
				return;
			case 3:
				// Stage 3 runs the command queued in levelIndex by handleCommand; reloadLevel
				// dispatches it and sets levelIndex back to 0.
				reloadLevel();
				stopUpdates();
				historyIndex = 4;
				break;
			default:
				break;
			}
			return;
		case 3:
			// States 3 and 8 check every frame whether the camera depth crosses the overhead
			// threshold.
			checkTransition();
			return;
		case 6:
			return;
		case 8:
			checkTransition();
			return;
		case 10:
			// Replay playback runs only in mode 4 while active. pos accumulates elapsed
			// milliseconds, and the overlay samples the stage timeline at that time.
			if (4 == mode && active) {
				GameScreen host = Body.gameApp.screen;
				Body player = host.playBody;
				player.advance(delta);
				if (player.isRunning()) {
					pos += delta;
					host.getOverlay().showFrame(player.match.stage.frameAt(pos));
				}
			}
			return;
		default:
			super.update(time, delta);
			return;
		}
	}

	public final boolean handleKey(Node node, int event, int value) {
		switch (state) {
		case 1:
			return handleTitle(node, event, value);
		case 3:
		case 8:
			return handleMenu(node, event, value);
		case 4:
		case 11:
			return dispatch(node, event, value);
		case 9:
			return handleDialog(node, event, value);
		// Event 11 starts replay playback and shows the overlay panel. Event 13 with value 0 stops
		// it, but it is still passed on to handleDialog, because handled stays 0.
		case 10: {
			int handled = 0;
			GameScreen overlayScreen = Body.gameApp.screen.getOverlay();
			if (11 == event) {
				active = true;
				overlayScreen.panel.setVisible(true);
				handled = 1;
			} else if (13 == event && value == 0) {
				active = false;
				overlayScreen.panel.setVisible(false);
			}
			if (handled == 0 && !handleDialog(node, event, value)) {
				return false;
			}
			return true;
		}
		case 12:
			switch (event) {
			case -125:
				if (value == 0) {
					// A release (-125, value 0) on a node whose commandId is 22 or 23 sends host
					// command 22 with value 5 or 6.
					byte commandId = ((ArrayRecord) node).commandId;
					if (22 == commandId) {
						Body.gameApp.screen.sendCommand(22, 5);
						break;
					}
					if (23 == commandId) {
						Body.gameApp.screen.sendCommand(22, 6);
					}
				}
				break;
			case -121: {
				boolean sent;
				// A -121 press with value 5 forwards the stored pos as the command value, unless
				// pos is 3; the constructor and leave set pos to 4.
				if (value == 5 && 3 != pos) {
					Body.gameApp.screen.sendCommand(22, pos);
					sent = true;
				} else {
					sent = false;
				}
				return sent;
			}
			default:
				break;
			}
			return false;
		default:
			return super.handleKey(node, event, value);
		}
	}

	public final boolean handleRelease(Node node, int event, int value) {
		// Release events go to multi-tap handling only for the text field; every other role uses
		// the inherited handler.
		if (state != 0) {
			return super.handleRelease(node, event, value);
		}
		return handleTextKey(node, event, value);
	}

	public final void release() {
		byte state = this.state;
		if (state != 8) {
			if (state != 12) {
				if (state != 9 && state != 10) {
					releaseScene();
					return;
				}
				// Dialog roles release their animators and null them, so a later release or
				// handleDialog does not touch a stopped animator.
				if (menuAnim != null) {
					menuAnim.release();
					menuAnim = null;
				}
				if (animB != null) {
					animB.release();
					animB = null;
				}
				if (animC != null) {
					animC.release();
					animC = null;
				}
				if (activeDialog != null) {
					activeDialog.release();
					activeDialog = null;
				}
				Body.gameApp.screen.linkAll(this);
				releaseScene();
				return;
			}
			// State 12 drops its label references and resets pos to 4, the same value the
			// constructor uses.
			statusLabel = null;
			keyLabel = null;
			counter = null;
			hudPanel = null;
			panel = null;
			valueLabel = null;
			label = null;
			extraLabel = null;
			nextPanel = null;
			pos = 4;
			record.attach(null);
			record = null;
			return;
		}
		// hudPanel is set only by loadAssets, so this cleanup runs only after the overlay's assets
		// were loaded; otherwise only the bodies are freed.
		if (hudPanel != null) {
			activeDialog.release();
			activeDialog = null;
			for (int i = 0; i < 2; i++) {
				animators[i].release();
				animators[i] = null;
			}
			panel.attach(null);
			panel = null;
			overheadPanel = null;
			Node target = record;
			short[] origin = overrides;
			// Puts record back at the origin loadAssets saved, undoing the perspective shift that
			// setAmount applies.
			target.setPosition(origin[0], origin[1]);
			record = null;
			for (int i = 0; i < toggles.length; i++) {
				toggles[i] = null;
			}
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = null;
			}
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}
			for (int i = 0; i < markers.length; i++) {
				markers[i] = null;
			}
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = null;
			}
			for (int i = 0; i < dots.length; i++) {
				dots[i] = null;
			}
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
			}
			for (int i = 0; i < levelIntervals.length; i++) {
				levelIntervals[i] = 0;
			}
			icon = null;
			glyph = null;
			for (int i = 0; i < rawData.length; i++) {
				rawData[i] = null;
			}
			hudPanel.attach(null);
			hudPanel = null;
		}
		// Frees all ten bodies unconditionally; this needs the constructor's type-8 allocation.
		for (int i = 0; i < 10; i++) {
			bodies[i].free();
			bodies[i] = null;
		}
		mainBody.free();
		mainBody = null;
	}

	public final void suspend() {
		byte state = this.state;
		if (state != 8) {
			if (state != 3) {
				// The default path attaches panel to this screen, sizes to it, and places the
				// secondary input node inside record.
				panel.attach(this);
				setBounds((short) 0, (short) 0, panel.width, panel.height);
				secondary.attach(record);
				secondary.dirty = true;
				secondary.setBounds((short) 0, (short) 0, record.width, record.height);
				return;
			}
			// States 3 and 8 unlink from the host's third path; state 8 then also reattaches
			// panel.
			Body.gameApp.screen.paths[2].unlink(this);
			return;
		}
		Body.gameApp.screen.paths[2].unlink(this);
		panel.attach(this);
	}

	public final void loadAssets() {
		byte state = this.state;
		if (state != 8) {
			if (state != 11 && state != 4) {
				if (state != 12) {
					// All assets come from scene slot 37; the integers are object indices within
					// that slot.
					SceneNode scene = Body.gameApp.screen.dataScene.getSlot(37, true);
					panel = (ArrayRecord) scene.getObject(4);
					record = (ArrayRecord) scene.getObject(14);
					hudPanel = (ArrayRecord) scene.getObject(15);
					return;
				}
				SceneNode scene = Body.gameApp.screen.dataScene.getSlot(37, true);
				// State 12 takes its HUD labels from fixed child positions of group 245. Child 0
				// of panel is skipped, and its labels start at child 1.
				record = (ArrayRecord) scene.getObject(242);
				statusLabel = (Label) scene.getObject(243);
				keyLabel = (Label) scene.getObject(244);
				ArrayRecord group = (ArrayRecord) scene.getObject(245);
				hudPanel = (ArrayRecord) group.childAt(0);
				counter = (Label) hudPanel.childAt(0);
				panel = (ArrayRecord) group.childAt(1);
				valueLabel = (Label) panel.childAt(1);
				label = (Label) panel.childAt(2);
				extraLabel = (Label) panel.childAt(3);
				nextPanel = (ArrayRecord) scene.getObject(246);
				record.attach(this);
				return;
			}
			SceneNode scene = Body.gameApp.screen.dataScene.getSlot(37, true);
			panel = (ArrayRecord) scene.getObject(23);
			record = (ArrayRecord) scene.getObject(24);
			return;
		}
		SceneNode scene = Body.gameApp.screen.dataScene.getSlot(37, true);
		hudPanel = (ArrayRecord) scene.getObject(168);
		hudPanel.attach(this);
		panel = (ArrayRecord) scene.getObject(170);
		panel.setVisible(false);
		record = (ArrayRecord) scene.getObject(167);
		// Saves record's origin so that setAmount can offset from it and release can restore it.
		short[] origin = overrides;
		Body.copyFrom(record.getOrigin(), origin);
		for (int i = 0; i < 1; i++) {
			toggles[i] = (Label) scene.getObject(173 + i);
			nodes[i] = (Node) scene.getObject(219 + i);
			short[] track = toggleShapes[i];
			// Each sprite's shape rectangle is copied into the role's own tables. renderTrack
			// reads x from index 0, y from index 1 and height from index 3 of these copies.
			Body.copyFrom(toggles[i].getShape(), track);
		}
		for (int i = 0; i < 1; i++) {
			labels[i] = (Label) scene.getObject(184 + i);
			short[] shape = labelShapes[i];
			Body.copyFrom(labels[i].getShape(), shape);
		}
		for (int i = 0; i < 10; i++) {
			markers[i] = (Label) scene.getObject(185 + i);
			short[] shape = markerShapes[i];
			Body.copyFrom(markers[i].getShape(), shape);
		}
		for (int i = 0; i < 10; i++) {
			tiles[i] = (Label) scene.getObject(195 + i);
			short[] shape = tileShapes[i];
			Body.copyFrom(tiles[i].getShape(), shape);
		}
		for (int i = 0; i < 10; i++) {
			// dots are the same objects as markers (indices 185 to 194) in reverse order, so
			// dots[9] is markers[0]. Hiding one of them through updateSlots also hides its
			// partner.
			dots[9 - i] = (Label) scene.getObject(185 + i);
			icons[i] = (Label) scene.getObject(205 + i);
		}
		for (int i = 0; i < 4; i++) {
			rawData[i] = (byte[]) scene.getObject(237 + i);
		}
		icon = (Glyph) scene.getObject(165);
		glyph = (Glyph) scene.getObject(241);
		overheadPanel = (ArrayRecord) scene.getObject(172);
		activeDialog = new Animator((PathRecord) scene.getObject(217), 1500, 12);
		PathRecord firstPath = (PathRecord) scene.getObject(215);
		animators[0] = new Animator(firstPath, 1000, 12);
		PathRecord secondPath = (PathRecord) scene.getObject(216);
		animators[1] = new Animator(secondPath, 0, 12);
		Body offsets = (Body) scene.getObject(218);
		// Copies the 55 projection values, 11 rows of five, that computePos interpolates between.
		for (int i = 0; i < 55; i++) {
			levelIntervals[i] = offsets.values[i];
		}
		for (int i = 0; i < 10; i++) {
			// Body i gets the label at index 183 - i, so bodies 0 to 9 map to objects 183 down to
			// 174.
			bodies[i].label = (Label) Body.gameApp.screen.dataScene.getSlot(37, true).getObject(183 - i);
		}
		mainBody.init();
	}

	public final void enter() {
		byte state = this.state;
		if (state != 10) {
			if (state != 2) {
				if (state != 9) {
					resetInput();
					secondary.activate();
					return;
				}
				enterLevelState();
				return;
			}
			resetInput();
			return;
		}
		enterLevelState();
		// For result modes outside this list, the overlay switches to its overhead view and shows
		// the stage timeline at 8000 ms.
		if (4 != mode && 10 != mode && 11 != mode && 9 != mode && 12 != mode && 13 != mode && 14 != mode && 15 != mode && 16 != mode && 5 != mode) {
			GameScreen overlayScreen = Body.gameApp.screen.getOverlay();
			overlayScreen.setModeActive((byte) 9, true);
			overlayScreen.busy = false;
			overlayScreen.showFrame(Body.gameApp.screen.playBody.match.stage.frameAt(8000));
		}
	}

	private boolean isOpenState() {
		// Outside state 10, modes 0 to 4 count as open; inside state 10, only modes 4 and 5 do.
		// This choice decides which badge path, animation and load route enterLevelState uses.
		if (state != 10) {
			if (mode >= 0 && mode <= 4) {
				return true;
			}
			return false;
		}
		if (4 != mode && 5 != mode) {
			return false;
		}
		return true;
	}

	public final void leave() {
		byte state = this.state;
		if (state != 10) {
			if (state != 12) {
				secondary.active = false;
				setVisible(false);
				return;
			}
			setVisible(false);
			pos = 4;
			return;
		}
		// In state 10 the overlay first goes back to mode 8, the lane view, before the screen
		// hides.
		Body.gameApp.screen.getOverlay().setModeByte((byte) 8);
		secondary.active = false;
		setVisible(false);
	}

	public GameScreen(int type) {
		// The switch below allocates only what each role uses; the other fields stay null, and
		// methods for another role would fail on them.
		super(2);
		state = (byte) type;
		switch (type) {
		case 0:
			levelIntervals = new int[20];
			history = new ByteArrayRecord();
			pageKeys = new ByteArrayRecord();
			// state was just set to 0, so loadKeyTable is the branch taken here.
			if (state != 0) {
				initSaveData();
				return;
			}
			loadKeyTable();
			return;
		case 1:
			// initBoard makes this instance the global host screen, so a second type-1 or type-6
			// screen would replace it.
			initBoard();
			paths = new PathRecord[3];
			historyIndex = 0;
			// pending sends the first loader pass to the save check; command 46 clears it.
			pending = true;
			pos = 0;
			levelIndex = 0;
			busy = true;
			for (int i = 0; i < 3; i++) {
				paths[i] = new PathRecord(2);
				paths[i].init();
			}
			body = new Body(38);
			saveBody = new Body(27);
			dataScene = new SceneNode(4);
			cursorBody = new Body(35);
			startUpdates();
			return;
		case 2:
		case 5:
			return;
		case 3:
			initCollections();
			return;
		case 4:
			secondary = new GameScreen(13);
			return;
		case 6:
			initBoard();
			return;
		case 8:
			initCollections();
			toggles = new Label[1];
			toggleShapes = Body.buildTable(1);
			nodes = new Node[1];
			labels = new Label[1];
			labelShapes = Body.buildTable(1);
			markers = new Label[10];
			markerShapes = Body.buildTable(10);
			tiles = new Label[10];
			tileShapes = Body.buildTable(10);
			dots = new Label[10];
			icons = new Label[10];
			rawData = new byte[4][];
			levelIntervals = new int[55];
			// 32768 is 0.5 in 16.16, which makes both far and near in perspectiveOffset 0, so the
			// track starts with no skew.
			pos = 32768;
			overrides = new short[2];
			for (int i = 0; i < 10; i++) {
				bodies[i] = new Body(25);
			}
			mainBody = new Body(15);
			return;
		case 9:
			mode = 18;
			secondary = new GameScreen(7);
			return;
		case 10:
			mode = 18;
			secondary = new GameScreen(7);
			return;
		case 11:
			secondary = new GameScreen(13);
			return;
		case 12:
			pos = 4;
			setVisible(false);
			return;
		default:
			return;
		}
	}

	public final void setAmount(int amount, boolean force) {
		if (state != 8) {
			triggerResponse(force);
			return;
		}
		triggerResponse(force);
		// amount / 255 in 16.16 fixed point
		int scaled = (int) (((long) (amount << 16) << 16) / 16711680);
		invalidate();
		pos = scaled;
		short[] target = new short[2];
		// The new x is the origin x plus the perspective offset at record's bottom edge. Its y
		// stays at the origin.
		Body.copyFrom(Body.pairOf((short) (overrides[0] + perspectiveOffset(overrides[1] + record.height)), overrides[1]), target);
		record.setPosition(target[0], target[1]);
	}

	public final void setModeActive(byte mode, boolean active) {
		if (state != 8) {
			this.active = active;
			this.mode = mode;
			return;
		}
		byte value = mode;
		// The overlay stores mode 12 as 8, then refreshes which view and buttons are visible.
		if (12 == mode) {
			value = 8;
		}
		this.active = active;
		this.mode = value;
		refreshButtons();
	}

	public final void placeAt(short x, short y, short width, short height) {
		setBounds(x, y, width, height);
	}

	private void refreshButtons() {
		if (state != 8) {
			return;
		}
		boolean overhead;
		// The overhead panel is shown only in state 9, and record (the lane view) only outside it.
		// Exactly one of the two is visible.
		if (9 == getState()) {
			overhead = true;
		} else {
			overhead = false;
		}
		overheadPanel.setVisible(overhead);
		Node laneView = record;
		boolean lane;
		if (9 != getState()) {
			lane = true;
		} else {
			lane = false;
		}
		laneView.setVisible(lane);
		for (int i = 0; i < 10; i++) {
			bodies[i].refresh();
		}
		mainBody.refresh();
	}

	public final void setAmount(int amount) {
		if (state != 8) {
			setAmount(amount, false);
			return;
		}
		setAmount(amount, false);
	}

	public final void setModeByte(byte mode) {
		if (state != 8) {
			setModeActive(mode, false);
			return;
		}
		setModeActive(mode, false);
	}

	public final void pauseGame() {
		byte state = this.state;
		// States 5, 7 and 13 keep the host's overlay; every other role passes the call on to its
		// secondary screen.
		if (state != 5 && state != 7 && state != 13) {
			secondary.pauseGame();
			return;
		}
		overlay = Body.gameApp.screen.getOverlay();
	}

	public final void render(Glyph canvas) {
		// Only the overlay draws the perspective track itself before its children.
		if (state != 8) {
			super.render(canvas);
			return;
		}
		renderTrack(canvas);
	}

	/**
	 * Clears the target, then draws the source shifted sideways by the perspective offset taken at
	 * the strip's bottom y.
	 */
	private void drawStrip(Glyph source, Glyph target, int bottom, int x, int y) {
		target.reset();
		target.drawAt(source, (short) (perspectiveOffset(bottom) + x), y);
	}

	private void renderTrack(Glyph canvas) {
		// In the overhead state 9 the skewed sprites are skipped and only the children are drawn.
		if (9 != getState()) {
			for (int i = 0; i < 1; i++) {
				// The toggle sprite is drawn row by row, each row shifted by its own perspective
				// offset. Rows outside the matching node's vertical span are clipped; the 150 rows
				// match the 150-pixel depth span in perspectiveOffset.
				for (int row = 0; row < 150; row++) {
					int y = toggleShapes[i][1] + row;
					short top = nodes[i].top;
					if (top <= y && y <= top + nodes[i].height) {
						toggles[i].sprite.drawRow(row, canvas, (short) (toggleShapes[i][0] + perspectiveOffset(y)), (short) y);
					}
				}
			}
			for (int i = 0; i < 1; i++) {
				Label item = labels[i];
				if (item.visible) {
					Glyph strip = item.glyph;
					short y = labelShapes[i][1];
					drawStrip(strip, canvas, y + labelShapes[i][3], labelShapes[i][0], y);
				}
			}
			for (int i = 0; i < 10; i++) {
				Label marker = markers[i];
				if (marker.visible) {
					Glyph strip = marker.glyph;
					short y = markerShapes[i][1];
					drawStrip(strip, canvas, y + markerShapes[i][3], markerShapes[i][0], y);
					// A tile is drawn only when its marker is visible, and it is skewed at its top
					// y rather than its bottom.
					Glyph tileStrip = tiles[i].glyph;
					short tileY = tileShapes[i][1];
					drawStrip(tileStrip, canvas, tileY, tileShapes[i][0], tileY);
				}
			}
		}
		super.render(canvas);
	}

	public final Body currentPage() {
		Body player = Body.gameApp.screen.playBody;
		// When the active battle is done, its page is shown; otherwise the other player's page is.
		if (player.activeBattle().battle.done) {
			return player.activeBattle();
		}
		return player.battle.getOtherPlayer();
	}

	public final void showMenu() {
		busy = true;
		Body.gameApp.screen.linkAll(this);
		// Replays the existing dialog animation when there is one; otherwise command 18 goes to
		// the focused scene.
		if (this.activeDialog != null) {
			Animator dialog = this.activeDialog;
			dialog.rewind();
			dialog.show();
			return;
		}
		Body.gameApp.screen.sendCommand(18, 0);
	}

	private void initCollections() {
		animators = new Animator[2];
		bodies = new Body[10];
		mode = 7;
		pendingState = 8;
		samplePosition = new SceneNode(1);
		sampleRotation = new SceneNode(1);
	}

	private void initBoard() {
		// overrides holds 27 entries so that slot numbers up to 26 can be remapped.
		overrides = new short[27];
		timer = 0;
		locked = true;
		mode = 0;
		mainPath = new PathRecord(2);
		Body.gameApp.screen = this;
		currentScene = this;
		short[] bounds = Body.display.bounds;
		setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		// Slots 20 and 23 both report code 5, and slots 24 and 25 report code 6, through
		// selectSlot.
		setOverride(20, 5);
		setOverride(23, 5);
		setOverride(25, 6);
		setOverride(24, 6);
	}

	private void typeKey(int key) {
		// Keys are ignored once the text reaches maxHistory bytes.
		if (Body.lengthOf(history.data) < maxHistory) {
			// Any open cycle is committed first, so a new key always starts a new character.
			cancelTimer();
			levelIndex = key;
			pos = levelIntervals[levelIndex];
			// A key whose start equals the next key's start has no characters. For example, key 17
			// has start 37 and end 37, so nothing is typed.
			if (pos == levelIntervals[levelIndex + 1]) {
				return;
			}
			byte typed = currentKey();
			history.setAt(historyIndex, typed);
			refreshText();
			int repeat;
			// Digits-only mode and single-character keys commit at once. Multi-character keys open
			// an 800 ms window in which pressing again cycles the character. For example, key 7
			// maps only to index 0 and commits immediately, while key 9 spans indices 3 to 6 and
			// waits.
			if (busy) {
				repeat = 0;
			} else if (levelIntervals[levelIndex] != levelIntervals[levelIndex + 1] - 1) {
				repeat = 1;
			} else {
				repeat = 0;
			}
			if (repeat != 0) {
				idleDuration = 800;
				moveCaret(0);
			} else {
				moveCaret(1);
			}
			// Event -111 tells listeners the text changed: 1 for an insert, 0 for a delete, 2 for
			// a cycled character.
			sendEvent(this, -111, 1);
		}
	}

	private void releaseScene() {
		panel.attach(null);
		panel = null;
		record = null;
		// The secondary node is deactivated before being detached, so it stops reacting once it
		// leaves the tree.
		if (secondary.active) {
			secondary.active = false;
		}
		secondary.attach(null);
	}

	private void reloadLevel() {
		// navigate(7) is called until gameScene becomes null; the loop relies on it removing the
		// current scene each time.
		dataScene.posZ = -1;
		while (gameScene != null) {
			Body.navigate(7);
		}
		handleCommand(levelIndex);
		levelIndex = 0;
		// The queued command runs after the old scenes are gone, and the collection request
		// afterwards reclaims their memory.
		System.gc();
	}

	private void loadPageForState() {
		prepareLoad();
		GameScreen host = Body.gameApp.screen;
		SceneNode scene = host.dataScene.getSlot(37, true);
		int animId = -1;
		int duration = 0;
		// Chooses the result animation and its length from mode. Mode 5 runs 2000 ms, modes 0 to 4
		// and 6 to 16 run 4250 ms, and any other mode keeps animId -1.
		switch (mode) {
		case 0:
			animId = 19;
			duration = 4250;
			break;
		case 1:
			animId = 20;
			duration = 4250;
			break;
		case 2:
			animId = 21;
			duration = 4250;
			break;
		case 3:
			animId = 22;
			duration = 4250;
			break;
		case 4: {
			GameScreen overlayScreen = host.getOverlay();
			// Mask 1023 has bits 0 to 9 set, so all ten slot icons, dots and body labels are
			// hidden before the overhead view starts.
			overlayScreen.updateSlots((short) 1023);
			overlayScreen.setModeActive((byte) 9, true);
			overlayScreen.busy = false;
			animId = 18;
			duration = 4250;
			break;
		}
		case 5:
			animId = 16;
			duration = 2000;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			animId = 16;
			duration = 4250;
			break;
		default:
			break;
		}
		activeDialog = new Animator((PathRecord) scene.getObject(animId), duration, 12);
		activeDialog.bind(this, 1);
		activeDialog.start();
	}

	private void prepareLoad() {
		// A result sound plays only while some battle is still unfinished; the mode chooses sound
		// 6, 7, 8, 9 or the default 16.
		if (!Body.gameApp.screen.playBody.battle.allDone()) {
			int sound = 16;
			switch (mode) {
			case 0:
			case 5:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
				sound = 7;
				break;
			case 1:
			case 16:
				sound = 8;
				break;
			case 2:
				sound = 8;
				break;
			case 3:
				sound = 9;
				break;
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 13:
				sound = 6;
				break;
			default:
				break;
			}
			Body.gameApp.screen.sounds.play((byte) sound);
		}
		Body.gameApp.screen.linkAll(this);
		secondary.activate();
	}

	private void resetInput() {
		GameScreen overlayScreen = Body.gameApp.screen.getOverlay();
		// The secondary input node is placed inside the overlay, and both are sized to record's
		// width and height.
		overlayScreen.attach(secondary);
		Node input = secondary;
		short boxWidth = record.width;
		short boxHeight = record.height;
		input.setBounds((short) 0, (short) 0, boxWidth, boxHeight);
		overlayScreen.placeAt((short) 0, (short) 0, boxWidth, boxHeight);
		Body.gameApp.screen.focus(this);
		setVisible(true);
	}

	private void enterLevelState() {
		resetInput();
		GameScreen host = Body.gameApp.screen;
		Body player = host.playBody;
		// gameType 12 always uses mode 5. gameType 15 starts at mode 9 and refines it by comparing
		// the two players' battle indices. Every other game type maps the result type to a mode
		// and a badge index.
		if (12 == player.gameType) {
			levelIndex = 0;
			mode = 5;
		} else if (15 == player.gameType) {
			levelIndex = 0;
			Battle battle = player.battle;
			int first = battle.players[0].battle.index;
			int second = battle.players[1].battle.index;
			mode = 9;
			// Each refinement below applies only while mode is still 9, so the first matching rule
			// wins. For example, subKind 1 with indices 2 and 5 gives mode 15, and the later
			// open-battle and controller checks are skipped.
			if (battle.subKind == 1 && 9 == mode) {
				if (first < second) {
					mode = 15;
				} else if (first == second) {
					mode = 16;
				} else {
					mode = 14;
				}
			}
			if (battle.isOpen() && 9 == mode) {
				if (first < second) {
					mode = 13;
					levelIndex = 1;
				} else if (first == second) {
					mode = 16;
				} else {
					mode = 12;
				}
			}
			if (host.records.controller.valid && 9 == mode) {
				mode = 10;
			} else if (host.records.controller.unlocked && 9 == mode) {
				mode = 11;
			}
		} else {
			switch (player.result().type) {
			case 1:
				mode = 4;
				levelIndex = 1;
				break;
			case 2:
				mode = 6;
				levelIndex = 1;
				break;
			case 3:
				mode = 0;
				levelIndex = 0;
				break;
			case 4:
				mode = 3;
				levelIndex = 2;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				mode = 1;
				levelIndex = 0;
				break;
			case 9:
				mode = 2;
				levelIndex = 0;
				break;
			case 10:
				mode = 8;
				levelIndex = 1;
				break;
			case 11:
				mode = 7;
				levelIndex = 1;
				break;
			default:
				break;
			}
		}
		SceneNode scene = Body.gameApp.screen.dataScene.getSlot(37, true);
		menuAnim = new Animator((PathRecord) scene.getObject(5), 5000, 12);
		animB = new Animator((PathRecord) scene.getObject(6), 5000, 12);
		animC = new Animator((PathRecord) scene.getObject(7), 5000, 12);
		Label badge;
		// levelIndex 1 shows badge 10 and hides badge 9; any other value does the reverse.
		if (levelIndex == 1) {
			((Label) scene.getObject(9)).setVisible(false);
			badge = (Label) scene.getObject(10);
		} else {
			((Label) scene.getObject(10)).setVisible(false);
			badge = (Label) scene.getObject(9);
		}
		if (5 == mode) {
			PathRecord path = (PathRecord) scene.getObject(13);
			path.bindLabel(badge, path.anchor);
		} else if (isOpenState()) {
			PathRecord path = (PathRecord) scene.getObject(12);
			path.bindLabel(badge, path.anchor);
		} else {
			PathRecord path = (PathRecord) scene.getObject(11);
			path.bindLabel(badge, path.anchor);
		}
		// The text object follows the mode, so mode 3 reads object 250. Mode 0 and mode 1 can
		// switch to 264 to 266, depending on the battle type.
		int textId = 247 + mode;
		Battle battle = Body.gameApp.screen.playBody.battle;
		if (mode == 0 && battle.isTypeNine()) {
			textId = Body.pick((short) 264, (short) 265);
		} else if (1 == mode) {
			if (battle.isTypeNine()) {
				textId = 266;
			} else if (battle.isTypeTwo()) {
				textId = 264 + battle.players[battle.index].battle.count;
			}
		}
		((Label) scene.getObject(8)).setData((ByteArrayRecord) scene.getObject(textId));
		if (5 == mode) {
			animC.start();
		} else if (isOpenState()) {
			animB.start();
		} else {
			menuAnim.start();
		}
		// Open results finish setup at once. In state 10 they also reset the replay round for mode
		// 4 (1800 ms) or play the mode-5 animation (3000 ms).
		if (isOpenState()) {
			if (state != 10) {
				finishSetup();
				return;
			}
			finishSetup();
			GameScreen pauseHost = Body.gameApp.screen;
			Body pausePlayer = pauseHost.playBody;
			Match match = pausePlayer.match;
			SceneNode pauseScene = pauseHost.dataScene.getSlot(37, true);
			int animId = -1;
			int duration = -1;
			if (4 == mode) {
				pos = 0;
				active = false;
				match.resetRound(pausePlayer.getLanePosition(), pausePlayer.battle.getCurrentSnapshot());
				match.aimAt(pausePlayer.getLanePosition(), Body.fraction(pausePlayer.getSpeed()), Body.fraction(pausePlayer.getAim()), Body.signedFraction(pausePlayer.getCurve()));
				pauseHost.getOverlay().setSlot((byte) 0);
				animId = 16;
				duration = 1800;
			} else if (5 == mode) {
				animId = 17;
				duration = 3000;
			}
			activeDialog = new Animator((PathRecord) pauseScene.getObject(animId), duration, 12);
			activeDialog.bind(this, 0);
			activeDialog.start();
			return;
		}
		// Other results load their page: outside state 10 through prepareLoad, inside it through
		// loadPageForState, which also plays an animation.
		if (state != 10) {
			prepareLoad();
			return;
		}
		loadPageForState();
	}

	public final void focus(Node node) {
		// Each sibling chain is counted starting at its first node, so the count is at least 1.
		// The focus move is given the difference between the new chain's length and the old one's.
		Node top = node.topmost();
		Node previous = currentScene;
		currentScene = top;
		Node walker = top;
		int depth = 0;
		do {
			depth++;
		} while ((walker = walker.sibling) != null);
		int newDepth = depth;
		Node previousWalker = previous;
		int oldDepth = 0;
		do {
			oldDepth++;
		} while ((previousWalker = previousWalker.sibling) != null);
		Body.moveFocus(previous, top, newDepth - oldDepth);
	}

	private void triggerResponse(boolean force) {
		// A forced call, or any mode other than 7, switches to mode 7 and re-checks the overhead
		// threshold; a repeated unforced call is skipped.
		if (force || mode != 7) {
			busy = false;
			setModeByte((byte) 7);
			checkTransition();
		}
	}

	public final void removeKey(byte key) {
		ByteArrayRecord keys = this.pageKeys;
		int length = Body.lengthOf(keys.data);
		int i = 0;
		while (true) {
			// Linear search for the first matching byte; -1 means the key is not in the table.
			if (i >= length) {
				i = -1;
				break;
			}
			if (keys.data[i] == key) {
				break;
			}
			i++;
		}
		int index = i;
		if (i >= 0) {
			this.pageKeys.remove(i, 1);
			// Starts after the removed index move down by one. For example, removing '@' at index
			// 1 changes entry 9 from 3 to 2, so key 8 keeps only '1'.
			for (int j = 0; j < 20; j++) {
				if (levelIntervals[j] > index) {
					levelIntervals[j]--;
				}
			}
		}
	}

	public final void setPanels(int panelId, boolean visible) {
		switch (panelId) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 10: {
			Node hud = this.hudPanel;
			boolean showHud;
			// The hud, main and next panels are each visible only when visible is true and the id
			// is 3, 7 or 9. Ids 8 and 10 hide all three, and other ids change nothing.
			if (visible && 3 == panelId) {
				showHud = true;
			} else {
				showHud = false;
			}
			hud.setVisible(showHud);
			Node main = this.panel;
			boolean showMain;
			if (visible && 7 == panelId) {
				showMain = true;
			} else {
				showMain = false;
			}
			main.setVisible(showMain);
			Node next = this.nextPanel;
			boolean showNext;
			if (visible && 9 == panelId) {
				showNext = true;
			} else {
				showNext = false;
			}
			next.setVisible(showNext);
			break;
		}
		default:
			break;
		}
	}

	public final void selectSlot(int slot, boolean released) {
		int code = slot;
		// A nonzero override replaces the slot number in the code sent with events. For example,
		// slot 24 sends code 6.
		if (overrides[slot] != 0) {
			code = overrides[slot];
		}
		int current = timer;
		Node target = currentScene;
		if (released) {
			// Releasing the held slot clears timer and sends -122. Releasing a different slot
			// while one is held and locked releases the held one instead.
			if (current == slot) {
				timer = 0;
				target.sendEvent(target, -122, code);
				return;
			}
			if (current != 0 && locked) {
				selectSlot(current, true);
				return;
			}
		} else if (current != 0) {
			selectSlot(current, true);
			if (!locked) {
				selectSlot(slot, false);
				return;
			}
		} else {
			// A new press records the slot and sets idleDuration to its maximum. It sends -121,
			// and it sends -120 as well only if focus did not change while -121 was handled.
			timer = slot;
			idleDuration = Integer.MAX_VALUE;
			target.sendEvent(target, -121, code);
			if (currentScene == target) {
				target.sendEvent(target, -120, code);
			}
		}
	}

	private void finishSetup() {
		Body.gameApp.screen.unlinkAll(this);
		Body.gameApp.screen.getOverlay().applyPalette();
	}

	public final boolean updateSlots(short mask) {
		for (int i = 0; i < 10; i++) {
			boolean shown = true;
			// A set bit hides that index, so mask 0 shows all ten entries. The method always
			// returns true.
			if (Body.isBitSet(mask, i)) {
				shown = false;
			}
			icons[i].setVisible(shown);
			dots[i].setVisible(shown);
			bodies[i].label.setVisible(shown);
		}
		return true;
	}

	private boolean handleTextKey(Node node, int event, int value) {
		// Event -128 switches the field on or off, with value 1 meaning on. It moves the caret to
		// the end of the text, restarts the blink and starts or stops updates.
		if (event == -128) {
			boolean on;
			if (value == 1) {
				on = true;
			} else {
				on = false;
			}
			if (on != active) {
				active = on;
				idleDuration = 0;
				historyIndex = Body.lengthOf(history.data);
				moveCaret(0);
				if (currentScene != null) {
					timer = 800;
					currentScene.setVisible(on);
				}
				if (active) {
					Body.gameApp.screen.focus(this);
					startUpdates();
				} else {
					stopUpdates();
				}
			}
			return true;
		}
		if (event >= -122 && event <= -120) {
			int isKey;
			// Values 6 to 18, 24 and 25 count as editing keys; anything else falls through to the
			// inherited handler.
			if (value >= 6 && value < 19) {
				isKey = 1;
			} else if (value != 25 && value != 24 && value != 6) {
				isKey = 0;
			} else {
				isKey = 1;
			}
			if (isKey == 0) {
				return super.handleRelease(node, event, value);
			}
			// Backspace on empty text is refused for the press events and the release event alike.
			if (value == 6 && Body.lengthOf(history.data) == 0) {
				cancelTimer();
				return false;
			}
			// Only the release event (-122) edits text; -121 and -120 for editing keys are just
			// consumed.
			if (event == -122) {
				switch (value) {
				case 6:
					cancelTimer();
					// Backspace deletes the byte before the caret and moves the caret back by one.
					if (historyIndex > 0) {
						history.remove(historyIndex - 1, 1);
						refreshText();
						moveCaret(-1);
						sendEvent(this, -111, 0);
					}
					break;
				case 17: {
					cancelTimer();
					int lower;
					if (!uppercase) {
						lower = 1;
					} else {
						lower = 0;
					}
					boolean upper;
					// Key 17 toggles uppercase, but while skipIntro is set it always makes
					// uppercase true.
					if (!skipIntro && lower == 0) {
						upper = false;
					} else {
						upper = true;
					}
					uppercase = upper;
					break;
				}
				default:
					// In digits-only mode only keys 7 to 16 type; the others are swallowed.
					if (busy && (value < 7 || value > 16)) {
						return true;
					}
					if (idleDuration > 0) {
						// A different key commits the current cycle through typeKey's cancelTimer
						// and starts a new character.
						if (value != levelIndex) {
							typeKey(value);
							break;
						}
						// same key again: cycle to the next character of the key
						pos++;
						idleDuration = 800;
						// Cycling wraps around. For example, key 9 covers indices 3 to 6, so after
						// index 6 it returns to 3.
						if (pos == levelIntervals[levelIndex + 1]) {
							pos = levelIntervals[levelIndex];
						}
						// The cycled character replaces the previous one at the same caret
						// position, so the text length does not change.
						history.remove(historyIndex, 1);
						history.setAt(historyIndex, currentKey());
						refreshText();
						moveCaret(0);
						sendEvent(this, -111, 2);
						break;
					}
					typeKey(value);
					break;
				}
			}
			return true;
		}
		return super.handleRelease(node, event, value);
	}

	private void checkTransition() {
		byte current = getState();
		// -1114112 is -17.0 in 16.16. Going deeper than that while inactive switches mode 8 to the
		// overhead mode 9, and coming back switches to 8. While busy the change goes to
		// pendingState.
		if (8 == current && !active && mainBody.scene.posZ < -1114112) {
			if (busy) {
				pendingState = 9;
			} else {
				mode = 9;
			}
			refreshButtons();
			return;
		}
		if (9 == current && !active && mainBody.scene.posZ >= -1114112) {
			if (busy) {
				pendingState = 8;
			} else {
				mode = 8;
			}
			refreshButtons();
		}
	}

	public final byte getState() {
		// While busy, callers see the queued pendingState instead of the live mode.
		if (busy) {
			return pendingState;
		}
		return mode;
	}

	private int perspectiveOffset(int y) {
		int offset = 0;
		// Perspective skew applies only in states 7, 2 and 8; any other state gets 0.
		if (7 == getState() || 2 == getState() || 8 == getState()) {
			// far and near are the sideways shifts at the bottom and top. With pos 0, far is -95,
			// near is -20 and the spread is -75, so y 97 gives 20 and y 247 (depth 150) gives 75 +
			// 20 = 95.
			int far = (pos * 190 >> 16) - 95;
			int near = (pos * 41 >> 16) - 20;
			int spread = far - near;
			int depth = y - 97;
			if (depth < 0) {
				depth = 0;
			}
			// 9830400 is 150 << 16, so the depth becomes a 16.16 fraction of a 150-row span. Rows
			// above 97 are clamped to depth 0.
			offset = ((int) (((long) (depth << 16) << 16) / 9830400) * -spread >> 16) - near;
		}
		return offset;
	}

	private boolean dispatch(Node node, int event, int value) {
		if (super.handleKey(node, event, value)) {
			return true;
		}
		return false;
	}

	private boolean handleMenu(Node node, int event, int value) {
		// Press and release events are reported as unhandled even when the inherited handler
		// consumed them.
		boolean handled = super.handleKey(node, event, value);
		switch (event) {
		case -122:
			handled = false;
			break;
		case -121:
			handled = false;
			break;
		case -120:
			handled = false;
			break;
		case 1:
			handled = updateSlots((short) value);
			break;
		case 13:
			// Event 13 marks an animation as finished: value 0 or 1 is one of animators, and value
			// 2 is activeDialog. Each is detached and then sends host command 11, 16 or 25.
			if (value == 0) {
				Animator anim = animators[value];
				anim.owner = null;
				anim.slot = -1;
				Body.gameApp.screen.sendCommand(11, 0);
			}
			if (value == 1) {
				Animator anim = animators[value];
				anim.owner = null;
				anim.slot = -1;
				Body.gameApp.screen.sendCommand(16, 0);
			}
			if (value == 2) {
				Animator dialog = this.activeDialog;
				dialog.owner = null;
				dialog.slot = -1;
				Body.gameApp.screen.sendCommand(25, 0);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	private boolean handleTitle(Node node, int event, int value) {
		boolean handled = super.handleKey(node, event, value);
		// Event -110 marks the saves for writing, saves, shuts down and quits the application.
		if (event == -110) {
			saveBody.setPending(true);
			saveGame();
			Body.shutdown();
			Body.midlet.quit();
		}
		return handled;
	}

	private boolean handleDialog(Node node, int event, int value) {
		boolean handled = false;
		if (13 == event) {
			// Value 0 means the result animation ended. While busy it is handled again as value 1;
			// otherwise the page loads.
			if (value == 0) {
				handled = true;
				Animator dialog = this.activeDialog;
				dialog.owner = null;
				dialog.slot = -1;
				this.activeDialog.release();
				this.activeDialog = null;
				if (busy) {
					handleKey(this.activeDialog, 13, 1);
					busy = false;
				} else if (state != 10) {
					prepareLoad();
				} else {
					loadPageForState();
				}
			} else if (1 == value) {
				handled = true;
				busy = false;
				if (this.activeDialog != null) {
					Animator dialog = this.activeDialog;
					dialog.owner = null;
					dialog.slot = -1;
					this.activeDialog.release();
					this.activeDialog = null;
				}
				if (menuAnim != null) {
					Animator anim = menuAnim;
					anim.owner = null;
					anim.slot = -1;
					menuAnim.release();
					menuAnim = null;
				}
				if (this.animB != null) {
					Animator anim = this.animB;
					anim.owner = null;
					anim.slot = -1;
					this.animB.release();
					this.animB = null;
				}
				if (this.animC != null) {
					Animator anim = this.animC;
					anim.owner = null;
					anim.slot = -1;
					this.animC.release();
					this.animC = null;
				}
				Body.gameApp.screen.sendCommand(18, 0);
			}
		}
		if (!handled) {
			handled = super.handleKey(node, event, value);
		}
		return handled;
	}

	public final void resetPages() {
		for (int i = 0; i < 2; i++) {
			Animator anim = animators[i];
			// Both animators are detached from their owner before rewinding, so stale completion
			// events name no slot.
			anim.owner = null;
			anim.slot = -1;
			animators[i].rewind();
		}
	}

	private void loadKeyTable() {
		// 255 is the text's length cap.
		maxHistory = 255;
		pageKeys.setData(Body.bytesOf("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
		// start of each key's characters in the multi-tap table
		levelIntervals[7] = 0;
		levelIntervals[8] = 1;
		levelIntervals[9] = 3;
		levelIntervals[10] = 7;
		levelIntervals[11] = 11;
		levelIntervals[12] = 15;
		levelIntervals[13] = 19;
		levelIntervals[14] = 23;
		levelIntervals[15] = 28;
		levelIntervals[16] = 32;
		levelIntervals[17] = 37;
		levelIntervals[18] = 37;
		levelIntervals[19] = 38;
	}

	private void initSaveData() {
		dataScene.getSlot(1, false);
		dataScene.getSlot(11, false);
		dataScene.getSlot(12, false);
		dataScene.getSlot(13, false);
		playBody = new Body(3);
		records = new Body(8);
		extraBody = new Body(41);
		extraBody.init();
		sounds = new Animator(4);
		int seed = (int) System.currentTimeMillis();
		Body.gameApp.seed = seed;
		Body settings = Body.settings();
		// Settings are marked valid the first time the host starts.
		if (!settings.valid) {
			settings.valid = true;
		}
	}

	public final void refreshText() {
		ByteArrayRecord text = new ByteArrayRecord(history);
		counter.setData(text);
		// For single-line text the counter width is capped to the room left beside the caret. When
		// the text or its minimum width does not fit, the counter is resized to the larger of the
		// two and scrolled into view.
		if (!counter.ranged) {
			counter.setEnabled(false);
			short room = (short) (width - (currentScene != null ? currentScene.width : 0));
			if (counter.range[0] >= room || counter.width > room) {
				Node target = counter;
				short minWidth = counter.range[0];
				short newWidth = room;
				if (minWidth > room) {
					newWidth = minWidth;
				}
				target.setSize(newWidth, counter.height);
				ensureVisible(counter, true);
				return;
			}
		} else {
			// Multi-line text resizes this screen to fit the counter plus the caret width.
			setSize((short) (counter.width + (currentScene != null ? currentScene.width : 0)), counter.height);
		}
	}

	public final void handleCommand(int command) {
		GameScene nextScene = null;
		Body.gameApp.screen.focus(this);
		// A command queued in pos takes priority over the argument and is used only once.
		if (pos != 0) {
			command = pos;
			pos = 0;
		}
		switch (command) {
		case 1:
			Body.navigate(command);
			break;
		case 26:
			nextScene = new GameScene(14);
			break;
		case 28:
			nextScene = new GameScene(false, 27);
			break;
		case 29:
			nextScene = new GameScene(22);
			break;
		case 30:
			nextScene = new GameScene(true, 27);
			break;
		case 31:
			nextScene = new GameScene(14, 15, 24, 0, 23, 1, false, 0, 0, 0, 11);
			break;
		case 32:
			saveGame();
			Body.shutdown();
			Body.midlet.quit();
			break;
		case 34:
			nextScene = new GameScene(23);
			break;
		case 35:
			sounds.clear();
			Body.gameApp.screen.dataScene.releaseSlot(3);
			sounds.loop = true;
			dataScene.releaseSlot(10);
			dataScene.releaseSlot(14);
			nextScene = new GameScene(37, 0);
			break;
		case 36:
			uppercase = true;
			// Several commands end in another command. For example, 36 sets uppercase and then
			// runs 80.
			handleCommand(80);
			break;
		case 37:
			nextScene = new GameScene(21);
			break;
		case 42:
			nextScene = new GameScene(18);
			break;
		case 46:
			pending = false;
			nextScene = new GameScene(3);
			break;
		case 48:
			nextScene = new GameScene(20);
			break;
		case 49:
			nextScene = new GameScene(15);
			break;
		case 50:
			Body.stopAllSounds();
			nextScene = new GameScene(12);
			break;
		case 51:
		case 52: {
			boolean second;
			if (command == 52) {
				second = true;
			} else {
				second = false;
			}
			nextScene = new GameScene(second, 25);
			break;
		}
		case 53:
			cursorBody.seed = 1;
			nextScene = new GameScene(10);
			break;
		case 54:
			nextScene = new GameScene((byte) 1, 24);
			break;
		case 55:
			nextScene = new GameScene((byte) 3, 24);
			break;
		case 56:
			nextScene = new GameScene((byte) 0, 24);
			break;
		case 57:
			nextScene = new GameScene((byte) 2, 24);
			break;
		case 61:
			handleCommand(80);
			break;
		case 67:
			// Command 67 clears active and falls into 65, so the scene gets false. Type-two and
			// type-nine battles get scene variant 4, and all others get 8.
			active = false;
			// fall through
		case 65:
			if (!playBody.battle.isTypeTwo() && !playBody.battle.isTypeNine()) {
				nextScene = new GameScene(active, 8);
			} else {
				nextScene = new GameScene(active, 4);
			}
			break;
		case 66:
			// Deferred commands store a target command in levelIndex, set skipIntro, restart the
			// loader at stage 0 and start updates. For example, 80 queues 35; stage 0 then jumps
			// to stage 3, and reloadLevel runs handleCommand(35).
			levelIndex = 65;
			active = true;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 68: {
			int hasVersion;
			if (cursorBody.version != 0) {
				hasVersion = 1;
			} else {
				hasVersion = 0;
			}
			nextScene = new GameScene(24, 20, 26, 5, 24, 0, true, 118, 117, hasVersion, 11);
			break;
		}
		case 69:
			nextScene = new GameScene(5);
			break;
		case 70:
			nextScene = new GameScene(19);
			break;
		case 71:
			nextScene = new GameScene(33, 32, 34, 114, 25, 25, false, 61, 61, 0, 11);
			break;
		case 72:
			nextScene = new GameScene(24, 36, 34, 114, 23, 1, false, 61, 61, 0, 11);
			break;
		case 73:
			nextScene = new ExtraScene(0);
			break;
		case 74:
			nextScene = new GameScene(29, 30, 31, 61, 24, 0, false, 61, 61, 0, 11);
			break;
		case 75: {
			Battle battle = playBody.battle;
			int special;
			if (!battle.isTypeOne() && !battle.isTypeTwo() && !battle.isTypeNine()) {
				special = 0;
			} else {
				special = 1;
			}
			nextScene = new GameScene(special, 1);
			break;
		}
		case 79:
			levelIndex = 34;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 80:
			levelIndex = 35;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 82:
			levelIndex = 42;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 83:
			levelIndex = 49;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 84:
			levelIndex = 46;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 85:
			levelIndex = 55;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 86:
			levelIndex = 71;
			skipIntro = true;
			historyIndex = 0;
			startUpdates();
			break;
		case 87:
			levelIndex = 46;
			// Command 87 reloads with command 46 right away, without going through the loader
			// stages.
			reloadLevel();
			break;
		case 93:
			if (cursorBody.unlocked) {
				handleCommand(75);
				break;
			}
			handleCommand(74);
			break;
		case 96:
			cursorBody.seed = 0;
			cursorBody.mode = 0;
			nextScene = new GameScene(13);
			break;
		case 97:
			cursorBody.seed = 0;
			cursorBody.mode = 2;
			nextScene = new GameScene(13);
			break;
		case 98:
			cursorBody.seed = 0;
			cursorBody.mode = 1;
			nextScene = new GameScene(13);
			break;
		case 100:
			Body.stopAllSounds();
			playBody.turn = 3;
			playBody.limit = 0;
			playBody.closeMatch();
			handleCommand(93);
			break;
		case 101:
			Body.stopAllSounds();
			handleCommand(1);
			break;
		case 102:
			// Continues the saved match when there is one; otherwise the deferred command 82 runs.
			if (saveBody.hasMatch()) {
				nextScene = new GameScene(12, 13, 26, 5, 23, 1, true, 1, 90, 0, 11);
				break;
			}
			handleCommand(82);
			break;
		case 103: {
			Body profile = cursorBody;
			ByteArrayRecord emptyName = Body.bytesOf("");
			profile.name = null;
			profile.name = emptyName;
			records.free();
			records.clearAll();
			if (cursorBody.name.sameAs(Body.bytesOf(""))) {
				cursorBody.setLevel(0);
				handleCommand(30);
				break;
			}
			handleCommand(116);
			break;
		}
		case 104:
			if (saveBody.hasMatch()) {
				handleCommand(93);
				break;
			}
			handleCommand(105);
			break;
		case 105:
			playBody.closeMatch();
			handleCommand(93);
			break;
		case 114: {
			String buyUri = ((MIDlet) Body.midlet).getAppProperty("Buy-URI");
			SimsBowling midlet = Body.midlet;
			String launchEnabled = ((MIDlet) midlet).getAppProperty("Browser-Launch-Enabled");
			// The browser launch happens only if the launch property is exactly "1" and a buy URI
			// is set. Any Throwable from setting up the launch or quitting is ignored.
			if (launchEnabled != null && launchEnabled.equals("1") && buyUri != null) {
				try {
					midlet.launchPending = true;
					midlet.launchUrl = buyUri;
					midlet.quit();
				} catch (Throwable ignored) {
				}
			}
			break;
		}
		case 116:
			if (cursorBody.unlocked) {
				handleCommand(57);
				break;
			}
			handleCommand(104);
			break;
		default:
			break;
		}
		if (nextScene != null) {
			// The new scene is started with this screen as its owner before it is posted with
			// message type 2.
			nextScene.begin(this);
			Body.send((byte) 2, nextScene, -2);
		}
	}

	public final void restartAnimator(byte slot) {
		Animator anim = animators[slot];
		anim.rewind();
		anim.show();
	}

	public final void applyPalette() {
		int cell = Body.gameApp.screen.playBody.cellIndex();
		// The player's cell index selects one of the four data arrays loaded from objects 237 to
		// 240, and the same array is applied to both glyphs.
		icon.applyData(rawData[cell]);
		glyph.applyData(rawData[cell]);
	}

	public final void sendCommand(int command, int value) {
		if (busy) {
			// Commands reach the focused scene only while busy is set.
			Node target = Body.gameApp.screen.currentScene;
			target.sendEvent(target, command, value);
		}
	}

	private byte currentKey() {
		if (busy) {
			// In digits-only mode key k gives the character code 48 + (k - 7), so key 7 gives '0'
			// and key 16 gives '9'.
			return (byte) (48 + (levelIndex - 7));
		}
		byte key = pageKeys.data[pos];
		byte result = key;
		if (uppercase) {
			// Bytes 97 onward within the checked range are shifted by 32; for example 'b' (98)
			// becomes 'B' (66).
			int letter = key - 97;
			if (letter >= 0 && letter <= 26) {
				result = (byte) (65 + letter);
			}
		}
		return result;
	}

	private void cancelTimer() {
		// Closing an open window advances the caret, which commits the cycled character; -1 marks
		// the window as closed.
		if (idleDuration > 0) {
			idleDuration = -1;
			moveCaret(1);
		}
	}

	public final void showFrame(int time) {
		Body timeline = Body.gameApp.screen.playBody.match.stage;
		// Times outside (start, limit] leave every body where it was. Track 0 drives mainBody, and
		// tracks 1 to 10 drive bodies 0 to 9.
		if (time > timeline.start && time <= timeline.limit) {
			SceneNode position = samplePosition;
			SceneNode rotation = sampleRotation;
			timeline.sample((byte) 0, time, position, rotation);
			mainBody.applyPosition(position);
			mainBody.applyRotation(rotation);
			for (int i = 0; i < 10; i++) {
				timeline.sample((byte) (i + 1), time, position, rotation);
				Body pin = bodies[i];
				pin.applyPosition(position);
				pin.applyRotation(rotation);
			}
		}
	}

	private void setOverride(int slot, int value) {
		// Resets timer so that no slot counts as held after the table changes.
		timer = 0;
		overrides[slot] = (short) value;
	}

	public final void applyStat(int slot, int textId) {
		GameScreen host = Body.gameApp.screen;
		SceneNode scene = host.dataScene.getSlot(37, true);
		Body current = host.playBody.activeBattle();
		Body page = currentPage();
		Battle battle = host.playBody.battle;
		ByteArrayRecord text = new ByteArrayRecord(Body.bytesOf(""));
		ByteArrayRecord template = (ByteArrayRecord) scene.getObject(textId);
		// Templates 270 and 273 format in the page's battle index, and 272 formats in the other
		// player's index. 275, 278 and 280 add a player's data before or after the template; every
		// other id copies the template text.
		switch (textId) {
		case 270:
		case 273:
			Body.format(text, template, new ByteArrayRecord(page.battle.index));
			break;
		case 272: {
			Body other;
			if (page == current) {
				other = battle.getOtherPlayer();
			} else {
				other = current;
			}
			Body.format(text, template, new ByteArrayRecord(other.battle.index));
			break;
		}
		case 275:
			text.append(battle.players[1].getData().data);
			text.append(template.data);
			break;
		case 278:
			text.append(page.getData().data);
			text.append(template.data);
			break;
		case 280:
			text.append(template.data);
			text.append(battle.players[1].getData().data);
			text.append(((ByteArrayRecord) scene.getObject(281)).data);
			break;
		default:
			text.append(template.data);
			break;
		}
		Label target = null;
		// Slots 0, 1, 2, 4, 5 and 6 choose one of the HUD labels filled by loadAssets for state
		// 12.
		switch (slot) {
		case 0:
			target = statusLabel;
			break;
		case 1:
			target = keyLabel;
			break;
		case 2:
			target = counter;
			break;
		case 4:
			target = valueLabel;
			break;
		case 5:
			target = label;
			break;
		case 6:
			target = extraLabel;
			break;
		default:
			break;
		}
		target.setData(new ByteArrayRecord(text));
	}

	public final void moveCaret(int step) {
		historyIndex += step;
		boolean visible = this.active;
		// Moving the caret makes it visible when active and restarts the 800 ms blink.
		if (currentScene != null) {
			timer = 800;
			currentScene.setVisible(visible);
		}
		if (currentScene == null) {
			return;
		}
		Label text = counter;
		int caret = historyIndex;
		short[] cell;
		if (!text.ranged) {
			cell = Body.pairOf((short) caret, (short) 0);
		} else {
			short line;
			// In multi-line text, the loop moves past each line threshold that the caret exceeds
			// and stops at the last line. The column is taken relative to that line's threshold.
			for (line = 0; line < text.count && caret > text.thresholds[line]; line++) {
			}
			if (line == text.count) {
				line--;
			}
			cell = Body.pairOf((short) (caret - text.thresholds[line]), line);
		}
		short[] normalized = Body.normalize(cell);
		Label source = counter;
		short row = normalized[1];
		ByteArrayRecord lineText;
		if (!source.ranged) {
			lineText = source.data;
		} else {
			// Only the caret's line is measured: the bytes from its threshold up to the next one.
			lineText = new ByteArrayRecord(source.data, source.thresholds[row], source.thresholds[row + 1] - source.thresholds[row]);
		}
		ByteArrayRecord measured = new ByteArrayRecord(lineText);
		short lineWidth = (short) counter.table.measure(measured, 0, Body.lengthOf(measured.data), false);
		int caretX = counter.table.measure(measured, 0, normalized[0], false);
		short offset = Body.alignOffset(counter.limits, counter.width, lineWidth);
		Node caretNode = currentScene;
		int x = caretX + offset;
		int maxX;
		// The caret's x is limited to the counter's width; its y is the row times the font's line
		// stride.
		if (x < (maxX = counter.width)) {
			maxX = x;
		}
		caretNode.setPosition((short) maxX, (short) (normalized[1] * counter.table.stride()));
		ensureVisible(currentScene, true);
	}

	private boolean showLoading(boolean show, boolean showLabel) {
		SceneNode scene = dataScene.getSlot(0, true);
		boolean loaded = scene.isLoaded();
		if (loaded) {
			Node box = (ArrayRecord) scene.getObject(0);
			Node spinner = (Label) scene.getObject(1);
			if (show) {
				// The box is attached only when it is not already attached here, so polling every
				// frame does not attach it again.
				if (box.sibling != this) {
					box.attach(this);
					spinner.setVisible(showLabel);
				}
			} else {
				box.attach(null);
				spinner.setVisible(false);
			}
		}
		// Returns true only when the caller asked to show the box and the slot is loaded; stage 0
		// waits for this.
		if (show && loaded) {
			return true;
		}
		return false;
	}

	public final void setHidden(boolean hidden) {
		if (this.hidden != hidden) {
			this.hidden = hidden;
			// Hiding first releases any held slot. On the host, if the current scene has type 0
			// and the host mode is 0, event 84 is also sent to it.
			if (hidden) {
				if (timer != 0) {
					selectSlot(timer, true);
				}
				if (state != 1) {
					return;
				}
				GameScene scene = this.gameScene;
				if (scene != null) {
					if (scene.sceneType != 0) {
						return;
					}
					int hostBusy;
					if (Body.gameApp.screen.mode != 0) {
						hostBusy = 1;
					} else {
						hostBusy = 0;
					}
					if (hostBusy == 0) {
						scene.handleEvent(84);
					}
				}
			}
		}
	}

	public final void setSlot(byte slot) {
		animators[slot].bind(this, slot);
		animators[slot].reset();
		animators[slot].start();
	}

	public final void focusPanel() {
		if (active) {
			nextPanel.selectEntry(0);
			Body.gameApp.screen.focus(nextPanel);
			return;
		}
		Body.gameApp.screen.focus(this);
	}

	private void activate() {
		byte state = this.state;
		if (state != 13) {
			if (state != 7) {
				active = true;
				return;
			}
			active = true;
			// States 7 and 13 pass the player's current position to the overlay, which sets the
			// track's perspective amount.
			overlay.setAmount(Body.gameApp.screen.playBody.getPosition());
			return;
		}
		active = true;
		overlay.setAmount(Body.gameApp.screen.playBody.getPosition());
	}

	public final boolean setDialogFlag(boolean show) {
		return showLoading(show, false);
	}

	public final GameScreen getOverlay() {
		if (overlay == null) {
			// The overlay is created on first use; pauseGame gives states 5, 7 and 13 the host's
			// overlay.
			overlay = new GameScreen(8);
		}
		return overlay;
	}

	private void loadState(SceneNode scene) {
		super.readFrom(scene);
		// Objects and values are read in a fixed order (caret, text label, length cap, uppercase,
		// skipIntro, busy), which has to match how the scene data was written.
		currentScene = (Node) scene.readObject((short) -57, true, false);
		counter = (Label) scene.readObject((short) 21, true, false);
		history.setData(counter.data);
		counter.attach(this);
		maxHistory = scene.readShort();
		uppercase = scene.readBoolean();
		skipIntro = scene.readBoolean();
		busy = scene.readBoolean();
		Node caret = currentScene;
		// The caret is detached and attached again so that it ends up as a child of this field,
		// with visibility following active.
		if (currentScene != null) {
			currentScene.attach(null);
			currentScene = null;
		}
		currentScene = caret;
		if (currentScene != null) {
			currentScene.attach(this);
			currentScene.setVisible(active);
			moveCaret(0);
		}
		dirty = true;
	}

	public final short[] computePos(SceneNode scene) {
		short[] result = new short[2];
		short y;
		short x;
		if (getState() != 9) {
			short[] nearLeft = new short[2];
			short[] nearRight = new short[2];
			short[] farLeft = new short[2];
			short[] farRight = new short[2];
			int depth = scene.posZ;
			if (depth < 0) {
				depth = -depth;
			}
			// |posZ| in 16.16 is divided by 2.0 and truncated, so each projection row covers 2
			// depth units. Row r uses table rows r and r+1, starting at int 5r.
			int row = (int) (((long) depth << 16) / 131072) >> 16 << 16 >> 16;
			int base = row * 5;
			int blend;
			// The lateral position falls into one of three bands: below 0 (width 14811), from 0 to
			// 69075, and above 69075 (width 14811). Each band uses its own pair of table columns,
			// and blend is the 16.16 fraction across that band.
			if (scene.posX < 0) {
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 1], (short) levelIntervals[base]), nearLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 2], (short) levelIntervals[base]), nearRight);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 1], (short) levelIntervals[base + 5]), farLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 2], (short) levelIntervals[base + 5]), farRight);
				blend = (int) (((long) (14811 + scene.posX) << 16) / 14811);
			} else if (scene.posX > 69075) {
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 3], (short) levelIntervals[base]), nearLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 4], (short) levelIntervals[base]), nearRight);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 3], (short) levelIntervals[base + 5]), farLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 4], (short) levelIntervals[base + 5]), farRight);
				blend = (int) (((long) (scene.posX - 69075) << 16) / 14811);
			} else {
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 2], (short) levelIntervals[base]), nearLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 3], (short) levelIntervals[base]), nearRight);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 2], (short) levelIntervals[base + 5]), farLeft);
				Body.copyFrom(Body.pairOf((short) levelIntervals[base + 5 + 3], (short) levelIntervals[base + 5]), farRight);
				blend = (int) (((long) scene.posX << 16) / 69075);
			}
			int rowStart = 2 * row;
			int rowDepth = scene.posZ;
			if (rowDepth < 0) {
				rowDepth = -rowDepth;
			}
			// fraction is the 16.16 progress from the near row to the far row. For example, a posZ
			// of -3.0 gives row 1 and fraction 0.5.
			int fraction = (int) (((long) (rowDepth - (rowStart << 16)) << 16) / 131072);
			int right = nearRight[0] - (fraction * (nearRight[0] - farRight[0]) >> 16);
			y = (short) (fraction * (farLeft[1] - nearLeft[1]) + (nearLeft[1] + 97 << 16) >> 16);
			int left = nearLeft[0] - (fraction * (nearLeft[0] - farLeft[0]) >> 16);
			// x blends between the interpolated left and right edges, then adds the perspective
			// offset at the computed y and subtracts 96. y is shifted by the 97-pixel top.
			x = (short) (blend * (right - left) + (left + perspectiveOffset(y) - 96 << 16) >> 16);
		} else {
			// The overhead view uses a linear map instead: x starts at 40 and scales posX, and y
			// counts upward from 247 using depth measured past 1171749.
			int offset = -scene.posZ - 1171749;
			x = (short) (40 + ((int) (((long) (scene.posX * 195) << 16) / 83886) >> 16));
			y = (short) (247 - ((int) (((long) (offset * 195) << 16) / 83678) >> 16));
		}
		Body.copyFrom(Body.pairOf(x, y), result);
		return result;
	}

	public final void readFrom(SceneNode scene) {
		if (state != 0) {
			super.readFrom(scene);
			return;
		}
		loadState(scene);
	}

	public final void linkAll(PathRecord path) {
		// The path is linked into all three host paths, but unlinkAll removes it only from the
		// second.
		for (int i = 0; i < 3; i++) {
			paths[i].linkTo(path);
		}
	}

	public final void unlinkAll(PathRecord path) {
		paths[1].unlink(path);
	}
}
