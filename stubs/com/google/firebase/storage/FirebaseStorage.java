// Replacement for Firebase Storage (not served here): references name files on the small file
// server of StorageServer, whose address is the system property firebase.storage.url.
package com.google.firebase.storage;

public class FirebaseStorage {
	public static FirebaseStorage getInstance() {
		return new FirebaseStorage();
	}

	public StorageReference getReference() {
		return new StorageReference("");
	}
}
