/*
 * Groups notification receipts by subscriber email, so each address gets one template that
 * collects every model token and title it is notified about. Each template also holds one random
 * seven-character bulk token shared by all receipts added for that address. Callers feed receipts
 * through addMailNotification, which writes that shared bulk token back onto each receipt, then
 * read the grouped templates through a read-only map view.
 */
package se.pelrabex.ejb.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import se.pelrabex.ejb.entities.NotificationReceiptEntity;

public class MailNotifications {

	private final Map<String, NotificationTemplate> notificationTemplates = new HashMap<>();

	public void addMailNotification(final NotificationReceiptEntity notificationReceipt, final String modelTitle) {
		NotificationTemplate notificationTemplate;
		final String email = notificationReceipt.getSubscriber().getEmail();
		// The first receipt for an address creates its template and later receipts reuse it, so
		// every receipt for one email ends up with the same bulk token.
		if (!this.notificationTemplates.containsKey(email)) {
			notificationTemplate = new NotificationTemplate(email,
					notificationReceipt.getSubscriber().getFirstName(),
					RandomStringUtils.randomAlphanumeric(7));
			this.notificationTemplates.put(email, notificationTemplate);
		} else {
			notificationTemplate = this.notificationTemplates.get(email);
		}
		notificationTemplate.addModel(notificationReceipt.getToken(), modelTitle);
		notificationReceipt.setBulkToken(notificationTemplate.getBulkToken());
	}

	public Map<String, NotificationTemplate> getNotificationTemplates() {
		return Collections.unmodifiableMap(notificationTemplates);
	}

	public static class NotificationTemplate {
		private final String email;
		private final String firstName;
		private final String bulkToken;
		private final Map<String, String> models = new HashMap<>();

		public NotificationTemplate(final String email, final String firstName, final String bulkToken) {
			this.email = email;
			this.firstName = firstName;
			this.bulkToken = bulkToken;
		}

		/**
		 * A repeated token replaces the earlier title instead of adding a second entry.
		 */
		public void addModel(final String token, final String title) {
			models.put(token, title);
		}

		public String getEmail() {
			return email;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getBulkToken() {
			return bulkToken;
		}

		public Map<String, String> getModels() {
			return Collections.unmodifiableMap(models);
		}
	}
}
