final class SaveGameThread
        extends Thread {
	private ItemListener owner;

	SaveGameThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		boolean deleted = false;
		String path;
		ListRow current;


		//There are marked items whose files we should delete.
		if (this.owner.getMarkMode() == 2) {
			ListRow item;
			// Starts at item 1, so item 0 is never deleted.
			for (int i = 1; i < this.owner.size(); i++) {
				if (((item = this.owner.getItem(i)) != null) &&
				    item.isFile() && item.isMarked()) {
					path = new StringBuffer(String.valueOf(this.owner.
						getBasePath()))
							.append(item.getFileName()).toString();

					// A null status bar means processing was cancelled; the loop ends without an
					// alert.
					if (this.owner.getStatusBar() == null) { //Processing cancelled!
						break; //No alert.
					}
					this.owner.getStatusBar().setLines(new String[] {
							StringResources.strings[191],
							item.getFileName()
					        });
					this.owner.getStatusBar().requestRepaint();

					//Confirm the file can be deleted...
					if (SaveFiles.canDelete(path)) {
						this.owner.scrollToItem(item);
						if (this.owner.deleteTrack(path, null)) {
							deleted = true;
						}
						// The next pass examines the same index again.
						i--;
					}
				}
			}
		} else if (((current = this.owner.getCurrentItem()) != null) &&
		           current.isFile()) { //Simple case -- delete 1 file.
			path = new StringBuffer(String.valueOf(this.owner.
				getBasePath()))
					.append(current.getFileName()).toString();
			// An undeletable single file shows a two-choice prompt and returns. This skips the
			// mark-mode reset and the status bar clearing below.
			if (!SaveFiles.canDelete(path)) {
				this.owner.showPrompt(null,
				                      StringResources.strings[113],
				                      new String[] {
						StringResources.strings[195],
						StringResources.strings[196]
				        },
				                      2);
				return;
			}
			this.owner.scrollToItem(current);
			deleted = this.owner.deleteTrack(path, null);
		}

		// Any successful delete marks the library, when there is one, as modified and switches to
		// the now-playing screen.
		if (deleted) {
			FileTools storage;
			if ((storage = MusicPlayer.getInstance().getDbFile()) != null) {
				storage.setModified(true);
			}
			MusicPlayer.getInstance().showPanel(MusicPlayer.panelNames[0]);
		}

		this.owner.setMarkMode(0);

		((MenuScreen) this.owner.getScreen()).hidePopup(Settings.transitions);
		// The status bar is cleared last, after the status dialog is hidden.
		this.owner.setStatusBar(null);
	}
}
