INSERT INTO item (id, name, price, owner) VALUES
	(1, 'Red pen', 1.50, 'alice'),
	(2, 'Blue pen', 2.00, 'alice'),
	(3, 'Notebook', 4.75, 'bob'),
	(4, 'Stapler', 12.00, 'bob');
