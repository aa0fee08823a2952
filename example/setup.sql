DROP TABLE IF EXISTS src;
DROP TABLE IF EXISTS tgt;
CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20));
CREATE TABLE tgt (id INT PRIMARY KEY, name VARCHAR(20));
INSERT INTO src VALUES (1, 'one', 'a'), (2, 'two', 'b'), (3, 'three', 'c');
