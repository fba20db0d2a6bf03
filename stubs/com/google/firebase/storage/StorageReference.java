// Replacement for a Firebase Storage reference (not served here): a path on the file server of
// StorageServer, at the address given by the system property firebase.storage.url (default
// http://localhost:8080, this machine).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
	private final String path;

	StorageReference(String path) {
		this.path = path;
	}

	public StorageReference child(String pathString) {
		return new StorageReference(path + "/" + pathString);
	}

	public Task<Uri> getDownloadUrl() {
		return Tasks.forResult(Uri.parse(System.getProperty("firebase.storage.url",
				"http://localhost:8080") + Uri.encode(path, "/")));
	}
}
