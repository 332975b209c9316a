// Stand-in for the panel's NFC card reader (vendor library com.common.nfc.api), a device that can't
// be had here: see README. Runs and tests put a card on it with swipe().
package com.common.nfc.api;

public class NfcRd {

	public interface NfcRdlistener {
		void onSwipe(String id, int type);
	}

	private static final NfcRd sInstance = new NfcRd();

	private NfcRdlistener listener;
	private String cardId;

	/** The panel has one reader. */
	public static NfcRd getInstance() {
		return sInstance;
	}

	public int Open() {
		return 0;
	}

	public void setNFCListener(NfcRdlistener listener) {
		this.listener = listener;
	}

	/** A card (type 0: ISO14443 A, 1: B) comes onto the reader, which tells its listener. */
	public void swipe(String id, int type) {
		cardId = id;
		if (listener != null) {
			listener.onSwipe(id, type);
		}
	}

	/** Authenticates a sector of the card on the reader: 0 with the transport key (six 0xFF), else -1. */
	public int MifareAuth(int keyType, int sector, char[] key) {
		if (cardId == null || key == null || key.length != 6) {
			return -1;
		}
		for (char b : key) {
			if (b != 0xFF) {
				return -1;
			}
		}
		return 0;
	}

	/** The 16 bytes of a block of the card on the reader; these cards are blank. */
	public char[] MifareBlockRead(int block) {
		return cardId == null ? null : new char[16];
	}
}
